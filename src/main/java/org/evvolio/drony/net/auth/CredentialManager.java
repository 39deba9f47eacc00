/*
 * Answers proxy authentication challenges from in-memory credential caches. When no cached entry
 * fits, it opens a credentials dialog, waits for it, then caches and stores the answer and tries
 * again. authorize is the prompting path: it tries cachedAuthorization, then under a lock starts
 * the dialog, reads the static pending fields, and ends with one more cachedAuthorization call.
 * All caches are keyed by the host:port string; Basic and Digest entries are further keyed by
 * realm, and NTLM entries by key alone. Cache reads and writes use this instance's monitor, while
 * the prompt is serialized by a separate lock object.
 */
package org.evvolio.drony.net.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evvolio.drony.CredentialsActivity;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.net.http.ChallengeParser;
import org.evvolio.drony.net.http.ChallengeResolver;
import org.zennorel.vpn.lib.ConnectionInfo;

/**
 * Caches proxy credentials and builds authorization header values for proxy challenges.
 * Missing credentials are requested from the user.
 */
public class CredentialManager implements ChallengeResolver {

  /**
   * authorize sets this to true after starting the dialog, then polls until it reads false again
   * before it reads the pending fields below.
   */
  public static volatile boolean credentialsPending = false;
  /**
   * Extra names for the Intent sent to CredentialsActivity.
   */
  public static String extraProxyId = "proxyId";
  public static String extraRealmDomain = "realmDomain";
  public static String extraWorkstation = "workstation";
  public static String extraUsername = "username";
  public static String extraPassword = "password";
  public static String extraChallenges = "challenges";
  /**
   * Scheme prefixes that removeScheme compares against challenges that are already trimmed and
   * lower-cased.
   */
  public static String schemeBasic = "basic";
  public static String schemeDigest = "digest";
  public static String schemeNtlm = "ntlm";
  public static String schemeNegotiate = "negotiate";
  // fields coming from credential entry dialog
  public static String pendingChallenge;
  public static String pendingRealm;
  public static String pendingWorkstation;
  public static String pendingUsername;
  public static String pendingPassword;
  /**
   * When false, the answer is still cached in memory, but the database row is written with a null
   * username and password.
   */
  public static boolean rememberCredentials;


  /**
   * The outer key is host:port and the inner key is the realm, which is "" when there is none, so
   * each key holds one Basic entry per realm.
   */
  private Map<String, Map<String, BasicEntry>> basicEntries = new TreeMap<String, Map<String, BasicEntry>>();

  private Map<String, Map<String, DigestEntry>> digestEntries = new TreeMap<String, Map<String, DigestEntry>>();

  /**
   * NTLM entries are keyed only by host:port, so a newer entry replaces the older one; Negotiate
   * challenges also read this map.
   */
  private Map<String, NtlmEntry> ntlmEntries = new TreeMap<String, NtlmEntry>();


  private Context context;
  private String proxyId;
  private String configType;
  /**
   * Lets only one thread prompt the user at a time; the cache methods synchronize on this instance
   * instead.
   */
  private Object lock = new Object();


  /**
   * Preloads cached entries only for a "script" config. An authType of 1, 2 or 3 selects Basic,
   * Digest or NTLM, and each entry is keyed as host:port, so host h with port 8080 gives "h:8080".
   * The add methods drop any entry whose username and password are both empty.
   */
  public CredentialManager(Context context, String proxyId, String configType, List<ProxyEntry> authProxyEntries) {
    this.context = context;
    this.proxyId = proxyId;
    this.configType = configType;

    if (configType.equalsIgnoreCase("script") && authProxyEntries != null) {
      for (ProxyEntry proxyEntry : authProxyEntries) {
        String key = proxyEntry.host + ":" + proxyEntry.port;
        if (proxyEntry.type != "manual") {
          if (proxyEntry.authType == 1) {
            this.addBasicEntry(new BasicEntry(key, proxyEntry.domainRealm, proxyEntry.username, proxyEntry.password));
          }
          if (proxyEntry.authType == 2) {
            this.addDigestEntry(new DigestEntry(key, proxyEntry.domainRealm, proxyEntry.username, proxyEntry.password));
          }
          if (proxyEntry.authType == 3) {
            this.addNtlmEntry(new NtlmEntry(key, proxyEntry.domainRealm, proxyEntry.username, proxyEntry.password, proxyEntry.workstation));
          }
        }
      }
    }
  }

  /**
   * Upserts one row under this manager's proxyId, keyed by the given proxy string and configType.
   */
  private void storeCredential(int authType, String configType, String proxy, String realm, String host, int port, String username, String password, String workstation) {
    DronyDatabase.getInstance(context).upsertProxy(proxyId, proxy, configType, authType, host, realm, port, username, password, workstation);
  }

  /**
   * Returns a complete header value such as "Basic ..." for key, or null when neither the cache
   * nor the user supplies usable credentials. The lookup is repeated inside the lock because
   * another thread may have filled the cache while this one was waiting.
   */
  @Override
  public String authorize(String key, String[] challenges) {


    // check with cached credentials
    String result = cachedAuthorization(key, challenges);
    if (result != null) {
      return result;
    }

    // trying to ask user (only one concurrent attempt allowed!)
    synchronized (lock) {
      // recheck if cached credentials available
      result = cachedAuthorization(key, challenges);
      if (result != null) {
        return result;
      }

      // asking user:

      if (challenges == null || challenges.length <= 0)
        return cachedAuthorization(key, challenges);

      // The dialog opens only if at least one challenge starts with a known scheme; otherwise the
      // method falls back to a plain cache lookup without prompting.
      boolean satisfiable = false;
      for (String challenge : challenges) {
        if (challenge == null)
          continue;
        challenge = challenge.toLowerCase();
        if (challenge.startsWith("basic") || challenge.startsWith("ntlm") || challenge.startsWith("negotiate")
            || challenge.startsWith("digest"))
          satisfiable = true;
      }

      if (!satisfiable)
        return cachedAuthorization(key, challenges);


      String userName = null;
      String password = null;
      String realm = null;
      String workstation = null;

      // Values stored earlier prefill the dialog. If the user chose not to remember them, the
      // stored username and password are null.
      ProxyEntry cred = DronyDatabase.getInstance(context).findProxyByIds(proxyId, key, configType);
      if (cred != null) {
        realm = cred.domainRealm;
        workstation = cred.workstation;
        userName = cred.username;
        password = cred.password;
      }

      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Context, not from
      // an Activity.
      Intent i = new Intent(context, CredentialsActivity.class);
      i.putExtra(extraProxyId, key);
      i.putExtra(extraRealmDomain, realm);
      i.putExtra(extraWorkstation, workstation);
      i.putExtra(extraUsername, userName);
      i.putExtra(extraPassword, password);
      i.putExtra(extraChallenges, challenges);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);

      // wait until the credentials dialog has finished
      CredentialManager.credentialsPending = true;
      // Polls every 10 ms while holding lock, so other threads that need a prompt block until this
      // one finishes. An interrupt is printed and the wait goes on.
      while (CredentialManager.credentialsPending) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }


      // A null pendingChallenge counts as no answer: nothing is cached or stored, and the pending
      // state is only cleared before the final lookup.
      if (pendingChallenge != null) {
        String scheme = pendingChallenge.trim().toLowerCase();
        // The key must split into exactly a host and a numeric port, so "h:8080" gives host h and
        // port 8080. A key with more colons, or with a non-numeric port, skips both caching and
        // storing.
        String[] split = key.split(":");
        if (split != null && split.length == 2) {

          int port = -1;
          try {
            port = Integer.valueOf(split[1]);
          } catch (Exception e) {
            e.printStackTrace();
          }

          if (port != -1) {

            String host = split[0];

            // The chosen scheme decides which cache receives the answer and which authType is
            // stored: 1 for Basic, 3 for NTLM or Negotiate, 2 for Digest.
            if (scheme.startsWith("basic")) {
              this.addBasicEntry(new BasicEntry(key, pendingRealm, pendingUsername, pendingPassword));

              if (rememberCredentials)
                storeCredential(1, configType, key, pendingRealm, host, port, pendingUsername, pendingPassword, null);
              else
                storeCredential(1, configType, key, pendingRealm, host, port, null, null, null);

            }
            if (scheme.startsWith("ntlm") || scheme.startsWith("negotiate")) {
              this.addNtlmEntry(new NtlmEntry(key, pendingRealm, pendingUsername, pendingPassword, pendingWorkstation));

              if (rememberCredentials)
                storeCredential(3, configType, key, pendingRealm, host, port, pendingUsername, pendingPassword, pendingWorkstation);
              else
                storeCredential(3, configType, key, pendingRealm, host, port, null, null, pendingWorkstation);
            }
            if (scheme.startsWith("digest")) {
              this.addDigestEntry(new DigestEntry(key, pendingRealm, pendingUsername, pendingPassword));
              if (rememberCredentials)
                storeCredential(2, configType, key, pendingRealm, host, port, pendingUsername, pendingPassword, null);
              else
                storeCredential(2, configType, key, pendingRealm, host, port, null, null, null);
            }
          }
        }

      }
      // The pending fields are reset after every prompt, so a later prompt cannot pick up this
      // answer.
      pendingChallenge = null;
      pendingRealm = null;
      pendingWorkstation = null;
      pendingUsername = null;
      pendingPassword = null;
      rememberCredentials = false;

      // try again
      return cachedAuthorization(key, challenges);
    }
  }

  /**
   * Uses only cached credentials, looked up by the connection's namespace; it never prompts the
   * user.
   */
  @Override
  public synchronized String authorizeRequest(ConnectionInfo connection, String[] challenges) {
    // check with cached credentials
    String result = cachedAuthorization(connection.getNamespace(), challenges);
    if (result != null) {
      return result;
    }

    // recheck if cached credentials available
    result = cachedAuthorization(connection.getNamespace(), challenges);
    return result;
  }

  /**
   * Drops the cached entries for every scheme named in challenges; for example, "Basic realm=x"
   * removes all Basic realms for key. The database is not touched.
   */
  @Override
  public void clearCachedCredentials(String key, String[] challenges) {
    if (key == null || challenges == null)
      return;

    for (String challenge : challenges) {
      if (challenge == null)
        continue;
      challenge = challenge.trim().toLowerCase();
      removeScheme(key, challenge);
    }
  }

  /**
   * Removes the whole map for key, so every realm of that scheme goes at once; scheme must already
   * be lower-cased.
   */
  private synchronized void removeScheme(String key, String scheme) {
    if (scheme.startsWith(schemeBasic)) {
      basicEntries.remove(key);
    }
    if (scheme.startsWith(schemeDigest)) {
      digestEntries.remove(key);
    }
    if (scheme.startsWith(schemeNtlm) || scheme.startsWith(schemeNegotiate)) {
      ntlmEntries.remove(key);
    }
  }

  /**
   * Returns the scheme name plus the encoded credentials, or null when no cached entry matches any
   * challenge. Each scheme gets its own full pass over the challenges, so the preference order
   * holds whatever order the challenges arrive in.
   */
  private synchronized String cachedAuthorization(String key, String[] challenges) {
    if (challenges == null || challenges.length == 0)
      return null;

    // 1. run through challenges and take the first usable one in the order ntlm - negotiate - digest - basic
    String result = null;

    // 1.1 ntlm
    for (String challenge : challenges) {
      if (challenge == null)
        continue;
      if (challenge.toLowerCase().startsWith("ntlm")) {
        result = ntlmResponse(key);
        if (result != null)
          return "NTLM " + result;
      }
    }

    // 1.2 negotiate
    for (String challenge : challenges) {
      if (challenge == null)
        continue;
      if (challenge.toLowerCase().startsWith("negotiate")) {
        // Negotiate reuses the NTLM entry and its encoding.
        result = ntlmResponse(key);
        if (result != null)
          return "Negotiate " + result;
      }
    }

    // 1.3 try digest
    for (String challenge : challenges) {
      if (challenge == null)
        continue;
      if (challenge.toLowerCase().startsWith("digest")) {
        // The challenge is passed in its original case, so the realm keeps its case for the
        // lookup.
        result = digestResponse(key, challenge);
        if (result != null)
          return "Digest " + result;
      }
    }

    // 1.4 try basic
    for (String challenge : challenges) {
      if (challenge == null)
        continue;
      // Unlike the Digest pass, the whole challenge is lower-cased here, so the realm that
      // basicResponse looks up is lower-case.
      challenge = challenge.toLowerCase();
      if (challenge.startsWith("basic")) {
        result = basicResponse(key, challenge);
        if (result != null)
          return "Basic " + result;
      }
    }

    return null;
  }

  /**
   * Ignores an entry whose username and password are both null or empty; otherwise replaces any
   * entry with the same key and realm.
   */
  public synchronized void addBasicEntry(BasicEntry entry) {
    if ((entry.getUsername() == null || entry.getUsername().equals(""))
        && (entry.getPassword() == null || entry.getPassword().equals("")))
      return;

    Map<String, BasicEntry> map = basicEntries.get(entry.getKey());
    if (map == null) {
      map = new TreeMap<String, BasicEntry>();
      basicEntries.put(entry.getKey(), map);
    }
    map.remove(entry.getRealm());
    map.put(entry.getRealm(), entry);
  }

  /**
   * Follows the same rules as addBasicEntry, applied to the Digest map.
   */
  public synchronized void addDigestEntry(DigestEntry entry) {
    if ((entry.getUsername() == null || entry.getUsername().equals(""))
        && (entry.getPassword() == null || entry.getPassword().equals("")))
      return;

    Map<String, DigestEntry> map = digestEntries.get(entry.getKey());
    if (map == null) {
      map = new TreeMap<String, DigestEntry>();
      digestEntries.put(entry.getKey(), map);
    }
    map.remove(entry.getRealm());
    map.put(entry.getRealm(), entry);
  }

  /**
   * Takes the realm from the comma-separated parameters after the first space, so "Digest
   * realm="r", nonce="n"" gives r. It then returns the Base64 of username:password stored under
   * that realm. Unlike basicResponse, it never falls back to another realm.
   */
  private String digestResponse(String key, String challenge) {
    String realm = null;
    String data = challenge.substring(challenge.indexOf(' ') + 1);
    String[] split = data.split(",");
    if (split != null && split.length > 0) {
      for (String item : split) {
        if (item == null)
          continue;
        String[] split2 = item.split("=", 2);
        if (split2.length < 2)
          continue;
        String name = split2[0].trim();
        String value = split2[1].trim();
        if (value != null && name != null) {
          if (name.equalsIgnoreCase("realm")) {
            realm = ChallengeParser.unquote(value);
            break;
          }
        }
      }
    }

    Map<String, DigestEntry> map = digestEntries.get(key);
    if (map == null)
      return null;
    DigestEntry digestEntry = map.get(realm);
    if (digestEntry == null)
      return null;
    return Base64.encodeToString((digestEntry.getUsername() + ":" + digestEntry.getPassword()).getBytes(), Base64.NO_WRAP);
  }

  /**
   * Ignores an entry whose username and password are both empty; otherwise replaces the entry for
   * the same key.
   */
  public synchronized void addNtlmEntry(NtlmEntry entry) {
    if ((entry.getUsername() == null || entry.getUsername().equals(""))
        && (entry.getPassword() == null || entry.getPassword().equals("")))
      return;

    ntlmEntries.remove(entry.getKey());
    ntlmEntries.put(entry.getKey(), entry);
  }

  /**
   * Returns username, password, domain and workstation in that order, or null when no entry exists
   * for key.
   */
  @Override
  public synchronized String[] getNtlmCredentials(String key) {
    NtlmEntry entry = ntlmEntries.get(key);
    if (entry == null)
      return null;
    return new String[] {entry.getUsername(), entry.getPassword(), entry.getDomain(), entry.getWorkstation()};
  }

  /**
   * Looks up the realm parsed from the challenge, or "" if there is none. If that realm has no
   * entry, it uses the entry with the smallest realm in string order: with realms "a" and "b"
   * cached and a challenge for "c", the credentials of "a" are sent.
   */
  private String basicResponse(String key, String challenge) {
    String realm = ChallengeParser.parse(challenge).get("realm");
    if (realm == null)
      realm = "";
    Map<String, BasicEntry> map = basicEntries.get(key);
    if (map == null)
      return null;
    BasicEntry basicEntry = map.get(realm);

    // no entry for this realm: return the first available one
    if (basicEntry == null && map.size() > 0)
      basicEntry = map.entrySet().iterator().next().getValue();

    if (basicEntry == null)
      return null;
    return Base64.encodeToString((basicEntry.getUsername() + ":" + basicEntry.getPassword()).getBytes(), Base64.NO_WRAP);
  }


  /**
   * Joins domain, username, password and workstation with backslashes and Base64-encodes the
   * result; a null workstation is concatenated as the text "null".
   */
  private String ntlmResponse(String key) {
    NtlmEntry entry = ntlmEntries.get(key);
    if (entry == null)
      return null;
    return Base64.encodeToString((entry.getDomain() + "\\" + entry.getUsername() + "\\" + entry.getPassword() + "\\" + entry.getWorkstation()).getBytes(), Base64.NO_WRAP);
  }

}

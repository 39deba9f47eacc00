/*
 * ProxyAuthHandler calls authorize with the proxy's "host:port" and its challenges. It calls
 * clearCachedCredentials before asking again after an answer was rejected, and it calls
 * getNtlmCredentials when the token starts with NTLM or Negotiate.
 */
package org.evvolio.drony.net.http;

import org.zennorel.vpn.lib.ConnectionInfo;

/**
 * Answers an upstream proxy's authentication challenges (the Proxy-Authenticate values) with a
 * Proxy-Authorization value for the proxy "host:port". Digest and NTLM answers are tokens
 * ("Digest base64(user:pass)", "NTLM ...") that the HTTP layer turns into the wire exchange.
 */
public interface ChallengeResolver {

    String authorize(String key, String[] challenges);

    String authorizeRequest(ConnectionInfo connection, String[] challenges);

    void clearCachedCredentials(String key, String[] challenges);

    /** {user, password, domain, workstation}, or null */
    String[] getNtlmCredentials(String key);
}

/*
 * Holds one set of Basic proxy credentials for a host:port key and a realm. A null realm becomes
 * an empty string, so every entry has a usable realm key.
 */
package org.evvolio.drony.net.auth;

/**
 * Basic authorization credentials
 */
public class BasicEntry {

  /**
   * The host:port string that CredentialManager uses as the outer map key.
   */
  private String key;

  private String realm;

  private String username;

  private String password;

  public BasicEntry(String key, String realm, String username, String password) {
    this.key = key;
    if (realm != null) {
      this.realm = realm;
    } else {
      this.realm = "";
    }
    this.username = username;
    this.password = password;
  }

  public String getKey() {
    return key;
  }

  public String getPassword() {
    return password;
  }

  public String getRealm() {
    return realm;
  }

  public String getUsername() {
    return username;
  }

}

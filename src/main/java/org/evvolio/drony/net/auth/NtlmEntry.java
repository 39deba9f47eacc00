/*
 * Holds NTLM proxy credentials for a host:port key, along with the domain and workstation.
 * CredentialManager uses the same entry for Negotiate challenges. A null domain becomes "", while
 * a null workstation is kept as null.
 */
package org.evvolio.drony.net.auth;

public class NtlmEntry {

  private String key;

  /**
   * Filled from the same realm/domain value that Basic and Digest entries use as their realm.
   */
  private String domain;

  private String username;

  private String password;

  private String workstation;

  public NtlmEntry(String key, String domain, String username, String password, String workstation) {
    super();
    this.key = key;
    if (domain != null) {
      this.domain = domain;
    } else {
      this.domain = "";
    }
    this.username = username;
    this.password = password;
    this.workstation = workstation
        ;
  }

  public String getDomain() {
    return domain;
  }

  public String getKey() {
    return key;
  }

  public String getPassword() {
    return password;
  }

  public String getUsername() {
    return username;
  }

  public String getWorkstation() {
    return workstation;
  }

}

/*
 * Plain holder for one proxy's login data: host, port, user name, password, domain, workstation, a
 * numeric auth type and the network connection id it belongs to. The name field holds the proxy id
 * it was stored under. getAuthTypeName turns the auth type code into a label for display.
 */
package org.evvolio.drony.proxy;

public class ProxyCredential {
	private String name;
	private String host;
	private int port;
	private String domain;
	private String workstation;
	private String username;
	private String password;
	private int authType;
	private String connectionId;
	
	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getAuthTypeName(){
		// Codes 1, 2 and 3 map to Basic, Digest and NTLM or Negotiate. Any other value, including
		// the default 0, gives UNKNOWN.
		if(authType == 1){
			return "Basic";
		} else if(authType == 2){
			return "Digest";
		} else if(authType == 3){
			return "NTLM or Negotiate";
		}
		return "UNKNOWN";
	}
	
	public String getDomain() {
		return domain;
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getWorkstation() {
		return workstation;
	}
	
	public String getConnectionId() {
		return connectionId;
	}
	
	public int getAuthType() {
		return authType;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}
}

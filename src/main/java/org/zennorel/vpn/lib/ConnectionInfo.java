/*
 * Holds one connection's local and remote endpoints as hex address strings with ports, plus
 * namespace and label arrays and a numeric id, and decodes the hex into readable IPv4 or IPv6 text
 * only when a getter or toString asks for it. Each instance also gets its own random UUID.
 * Decoding failures never leave the address getters: they fall back to the raw hex.
 */
package org.zennorel.vpn.lib;

import java.util.UUID;

public class ConnectionInfo {
    private String uniqueId;
    private String namespaces[];
    private String labels[];
    private String localAddressHex;
    private String remoteAddressHex;
    private int localPort;
    private int remotePort;
    private int id;
    private String remoteHostname;

    public ConnectionInfo(String namespaces[], String labels[], String versions[], String protocol, int state, String localAddressHex, int localPort, String remoteAddressHex, int remotePort, String remoteHostname, int id) {
        this.namespaces = namespaces;
        this.labels = labels;
        this.localAddressHex  = localAddressHex;
        this.localPort = localPort;
        getServiceName(localPort);
        this.remoteAddressHex = remoteAddressHex;
        this.remotePort = remotePort;
        getServiceName(remotePort);
        this.id = id;
        this.remoteHostname = remoteHostname;
        // A fresh random UUID per instance, so two objects built from identical arguments still
        // print different uniqueId values.
        this.uniqueId = UUID.randomUUID().toString();
    }

    /*
   Return string with IPv4 dot based format
    */
    public static String hexToDottedIpv4(String hexAddress) {
        StringBuilder lAddress = new StringBuilder();

        // decode 2 hex digits at a time starting from end
        int octetOfIpStart = hexAddress.length() - 1;
        for (int i = octetOfIpStart; i >= 0; i = i - 2) {
            // With an odd-length input the last step asks for substring(-1, 1) and throws; the
            // address getters catch that and return the raw hex instead.
            int decimal = Integer.parseInt(hexAddress.substring(i - 1, i + 1), 16);
            lAddress.append(decimal);
            lAddress.append(".");
        }

        // Drops the trailing dot; an empty input leaves the builder empty, so this call throws.
        return lAddress.substring(0, lAddress.length() - 1);

    }

    /*
    Return string with IPv6 colon based format
     */

    public static String hexToColonAddress(String hexAddress) {
        StringBuilder stringBuilder = new StringBuilder();

        // Works in 8-digit words and reverses the byte order inside each: "AABBCCDD" yields DD,
        // CC, a colon after j == 5, then BB, AA, giving "DDCC:BBAA". A 32-digit value gives eight
        // groups of four digits; a length not a multiple of 8 throws.
        for (int i = 0; i < hexAddress.length(); i = i + 8) {
            String hex = hexAddress.substring(i, i + 8);
            for (int j = hex.length() - 1; j >= 0; j = j - 2) {
                stringBuilder.append(hex.substring(j - 1, j + 1));
                stringBuilder.append(j == 5 ? ":" : "");
            }
            stringBuilder.append(":");
        }

        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    public String getNamespace() {
        String namespace = "";
        // Only the first namespace is reported; a null or empty array gives "".
        if (namespaces != null) {
            if (namespaces.length > 0)
                namespace = namespaces[0];
        }
        return namespace;
    }

    public String getLocalAddress() {
        try {
            String address = null;
            if (localAddressHex != null) {
                // Length 8 is four bytes, so IPv4; any other length, an empty string included,
                // goes to the colon form.
                if (localAddressHex.length() == 8) // IPv4 address
                    address = hexToDottedIpv4(localAddressHex);
                else
                    address = hexToColonAddress(localAddressHex);
            }

            // A null hex string gives null here, not an empty string.
            return address;
        } catch (Exception ex) {
            // Any decoding error returns the undecoded hex, so a bad address does not make
            // toString throw.
            return this.localAddressHex;
        }
    }

    public String getRemoteAddress() {
        try {
            String address = null;
            if (remoteAddressHex != null) {
                if (remoteAddressHex.length() == 8) // IPv4 address
                    address = hexToDottedIpv4(remoteAddressHex);
                else
                    address = hexToColonAddress(remoteAddressHex);
            }

            return address;
        } catch (Exception ex) {
            return this.remoteAddressHex;
        }
    }

    public String getRemoteHostname() {
        return remoteHostname;
    }

    public int getRemotePort() {
        return remotePort;
    }

    @Override
    public String toString() {
        return String.format("uniqueId: %s id:%d namespace:%s laddress:%s  lport:%d raddress:%s rport:%d rhostname:%s", this.uniqueId, this.id, getNamespace(), getLocalAddress(), this.localPort, getRemoteAddress(), this.remotePort, this.remoteHostname);
    }

    public int getId() {
        return this.id;
    }

    /**
     * Maps ten well-known ports to short names; any other value, including 0 or a negative,
     * becomes its decimal text, e.g. 8080 gives "8080".
     */
    public String getServiceName(int port) {
        String serviceName;

        switch (port) {
            case 21:
                serviceName = "ftp";
                break;
            case 22:
                serviceName = "ssh";
                break;
            case 25:
                serviceName = "smtp";
                break;
            case 53:
                serviceName = "dns";
                break;
            case 80:
                serviceName = "http";
                break;
            case 110:
                serviceName = "pop3";
                break;
            case 143:
                serviceName = "imap";
                break;
            case 443:
                serviceName = "https";
                break;
            case 993:
                serviceName = "imaps";
                break;
            case 995:
                serviceName = "pop3s";
                break;
            default:
                serviceName = String.valueOf(port);
        }
        return serviceName;
    }

    public String getLabel() {

        String label = "";
        if (labels != null) {
            if (labels.length > 0)
                label = labels[0];
        }
        return label;
    }


}

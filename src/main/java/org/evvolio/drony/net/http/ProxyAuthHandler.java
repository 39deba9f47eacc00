/*
 * handleRequest walks the hops from HttpClientSettings.route in order and opens each one with
 * open, which handles plain, SOCKS and TLS connections. It moves to the next hop only when opening
 * fails, and the first hop that opens finishes the request. Direct and SOCKS hops forward the
 * request or answer a CONNECT themselves. An HTTP(S) proxy goes through viaHttpProxy, which loops
 * on sending the request and reading the response head until no 407 is left to answer. request and
 * responseHead rewrite the hop-by-hop headers in each direction, and answerLength is the only
 * state kept between calls.
 */
package org.evvolio.drony.net.http;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyVPNService;
import org.evvolio.drony.connections.ConnectionStats;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.auth.ConnectionCloser;
import org.evvolio.drony.net.auth.ConnectionHandler;
import org.evvolio.drony.net.auth.PacUrl;
import org.evvolio.drony.net.listener.SslParamSocketFactory;
import org.zennorel.vpn.lib.ConnectionInfo;

/**
 * Carries one request of an app to its target along the network's route: straight, through an
 * HTTP(S) upstream proxy, or through a SOCKS4a/SOCKS5 one. An upstream's 407 is answered from the
 * ChallengeResolver (Basic, Digest, NTLM/Negotiate) and the request sent again. The returned
 * closer holds the upstream socket, past the request and its response head, for the forwarder;
 * the bytes written upstream and the response head passed on are counted in the connection's stats.
 */
public class ProxyAuthHandler implements AuthHandler {

    /**
     * Caps the 407 answers for one request; a proxy that keeps refusing has its sixth 407 passed
     * on to the app.
     */
    private static final int MAX_AUTH_ROUNDS = 5;
    /**
     * Sent to the app by this class once a tunnel is up, since the upstream's own reply is not
     * passed on.
     */
    private static final String ESTABLISHED = "HTTP/1.1 200 Connection established\r\n\r\n";

    private final HttpClientSettings settings;
    private final int rule;
    private final ConnectionStats stats;
    /**
     * Stays -1 until an answer head with Content-Length is passed on; after that it holds the
     * value from the last such answer on this object.
     */
    private long answerLength = -1;

    public ProxyAuthHandler(HttpClientSettings settings, int rule, ConnectionStats stats) {
        this.settings = settings;
        this.rule = rule;
        this.stats = stats;
    }

    /** The body length of an answer passed on with "Connection: close", after which the connection ends; else -1. */
    public long getAnswerLength() {
        return answerLength;
    }

    @Override
    public ConnectionCloser handleRequest(ConnectionHandler client, boolean isBodyExpected, ConnectionInfo app) throws IOException {
        // Thrown only when every hop fails; each failed open replaces it, so the error of the last
        // hop is the one thrown.
        IOException failure = new IOException("No route to " + client.getTarget());
        // Hops are tried again only for connection set-up; once a hop opens, a later error does
        // not move on to the next hop.
        for (HttpClientSettings.Upstream upstream : settings.route(rule, app, new PacUrl(client.getTarget()))) {
            Socket socket;
            try {
                socket = open(upstream, client.getHost(), client.getPort());
            } catch (IOException ex) {
                failure = ex;
                continue;
            }
            // A direct or SOCKS hop already reaches the target, so the request is not wrapped for
            // a proxy.
            if (upstream == null || upstream.isSocks()) {
                // For a CONNECT the tunnel is ready once open returns, so the app is told so;
                // otherwise the request goes to the origin with the path only and Connection:
                // close.
                if (client.isConnect())
                    client.write(ESTABLISHED.getBytes("ISO-8859-1"));
                else
                    send(socket, request(client, client.getPath(), null, "Connection: close"));
                return new ConnectionCloser(socket);
            }
            // HTTP and HTTPS upstreams get the full URL and may answer with 407.
            return viaHttpProxy(client, upstream, socket);
        }
        throw failure;
    }

    /** Sends the request to an HTTP(S) proxy, answering its challenges, and passes the answer on. */
    private ConnectionCloser viaHttpProxy(ConnectionHandler client, HttpClientSettings.Upstream upstream, Socket socket) throws IOException {
        // Credentials are looked up and cached per proxy "host:port".
        String key = upstream.host + ":" + upstream.port;
        ChallengeResolver resolver = settings.getCredentials();
        String authorization = null;
        // Holds {user, password, domain, workstation} between the NTLM type-1 round and the type-3
        // round.
        String[] ntlm = null;
        for (int round = 0; ; round++) {
            // The full request, body included, is sent again in every round; Keep-Alive asks the
            // proxy to keep the socket open for the next round.
            send(socket, request(client, client.getTarget(), authorization, "Proxy-Connection: Keep-Alive"));
            List<String> head = ConnectionHandler.readHead(socket.getInputStream());
            if (head == null)
                throw new IOException("Upstream " + key + " closed the connection");
            // The status code is the second word of the status line, e.g. 407 from "HTTP/1.1 407
            // Proxy Authentication Required".
            int code = Integer.parseInt(head.get(0).split(" ")[1]);
            String[] challenges = ConnectionHandler.headerValues(head.subList(1, head.size()), "Proxy-Authenticate").toArray(new String[0]);
            String next = null;
            // Without a resolver, or after MAX_AUTH_ROUNDS, a 407 is treated like any other answer
            // and passed on to the app.
            if (code == 407 && resolver != null && round < MAX_AUTH_ROUNDS) {
                // After a type-1 message, a challenge that carries data is the type-2 message to
                // answer; a bare scheme word sends the code below back to the resolver.
                String type2 = ntlm != null ? ntlmChallenge(challenges) : null;
                if (type2 != null) {
                    Type2Message message = new Type2Message(Base64.decode(type2.substring(type2.indexOf(' ') + 1), Base64.DEFAULT));
                    // The type-3 message is built from the proxy's type-2 message and the stored
                    // credentials, and is sent under the same scheme word the proxy used.
                    next = type2.substring(0, type2.indexOf(' ')) + " " + Base64.encodeToString(
                            new Type3Message(message, ntlm[1], ntlm[2], ntlm[0], ntlm[3], Type3Message.getDefaultFlags(message)).toByteArray(), Base64.NO_WRAP);
                } else {
                    // A further 407 after an answer means the answer was rejected, so cached
                    // credentials are dropped before asking again.
                    if (authorization != null)
                        resolver.clearCachedCredentials(key, challenges);
                    String token = resolver.authorize(key, challenges);
                    ntlm = null;
                    // NTLM and Negotiate take two rounds: this one sends a type-1 message with the
                    // domain and the workstation, and the branch above answers the proxy's type-2
                    // reply.
                    if (token != null && (token.startsWith("NTLM ") || token.startsWith("Negotiate "))) {
                        ntlm = resolver.getNtlmCredentials(key);
                        next = token.substring(0, token.indexOf(' ')) + " " + Base64.encodeToString(
                                new Type1Message(Type1Message.getDefaultFlags(), ntlm[2], ntlm[3]).toByteArray(), Base64.NO_WRAP);
                    } else if (token != null && token.startsWith("Digest ")) {
                        // A Digest token carries only user:password; the real answer is computed
                        // against this challenge for the app's method and the absolute URL.
                        next = digest(token, challenges, client.getMethod(), client.getTarget());
                    } else {
                        // Any other token, such as Basic, is sent as it is; a null token ends the
                        // loop and passes the 407 on to the app.
                        next = token;
                    }
                }
            }
            if (next == null) {
                // A tunnel's 200 is replaced by ESTABLISHED; any other answer, including a final
                // 407, goes to the app with its head rewritten.
                if (client.isConnect() && code == 200)
                    client.write(ESTABLISHED.getBytes("ISO-8859-1"));
                else {
                    byte[] answer = responseHead(head);
                    client.write(answer);
                    // Only the bytes of the head are counted here.
                    stats.setBytesReceived(stats.getBytesReceived() + answer.length);
                    String length = ConnectionHandler.header(head.subList(1, head.size()), "Content-Length");
                    // Tells the caller how many body bytes follow before the connection ends; a
                    // non-numeric value throws.
                    if (length != null)
                        answerLength = Long.parseLong(length.trim());
                }
                // The socket is left just past the head, so the response body or the tunnel data
                // stays in it for the forwarder.
                return new ConnectionCloser(socket);
            }
            authorization = next;
            // The body of the 407 must be read off before the socket can carry the next round;
            // when that isn't possible, a new connection to the same proxy is opened.
            if (!skipBody(socket.getInputStream(), head)) {
                socket.close();
                socket = open(upstream, client.getHost(), client.getPort());
            }
        }
    }

    /** The NTLM/Negotiate challenge that carries a type-2 message, or null. */
    private static String ntlmChallenge(String[] challenges) {
        for (String c : challenges) {
            String lower = c.toLowerCase(Locale.ROOT);
            // Requiring a space inside the trimmed value means data follows the scheme word, which
            // a bare first "NTLM" challenge lacks.
            if ((lower.startsWith("ntlm ") || lower.startsWith("negotiate ")) && c.trim().indexOf(' ') > 0)
                return c.trim();
        }
        return null;
    }

    /** The Digest answer (RFC 2617, MD5) for the token "Digest base64(user:password)". */
    private static String digest(String token, String[] challenges, String method, String uri) {
        String challenge = null;
        // When several Digest challenges come, the last one wins.
        for (String c : challenges)
            if (c.toLowerCase(Locale.ROOT).startsWith("digest"))
                challenge = c;
        if (challenge == null)
            return null;
        // substring(7) drops "Digest "; split with a limit of 2 keeps colons in the password, so
        // "u:p:q" gives user "u" and password "p:q".
        String[] user = new String(Base64.decode(token.substring(7), Base64.DEFAULT)).split(":", 2);
        Map<String, String> p = ChallengeParser.parse(challenge);
        String realm = p.get("realm");
        String nonce = p.get("nonce");
        // HA1 is MD5(user:realm:password) and HA2 is MD5(method:uri), with the absolute URL as the
        // uri.
        String ha1 = md5(user[0] + ":" + realm + ":" + user[1]);
        String ha2 = md5(method + ":" + uri);
        String answer = "Digest username=\"" + user[0] + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
        String qop = p.get("qop");
        // With qop the response also mixes in a fresh random cnonce and a nonce count fixed at 1,
        // since each computed answer serves one request only.
        if (qop != null && qop.contains("auth")) {
            String cnonce = Long.toHexString(new SecureRandom().nextLong());
            answer += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
                    + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
        } else {
            answer += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        }
        // opaque and algorithm are echoed back when the challenge carried them.
        if (p.get("opaque") != null)
            answer += ", opaque=\"" + p.get("opaque") + "\"";
        if (p.get("algorithm") != null)
            answer += ", algorithm=" + p.get("algorithm");
        return answer;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lower-case hex digits, which gives the 32-character form that
            // Digest expects.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception ex) {
            // The Java platform requires MD5 and UTF-8 to be present, so this is not expected to
            // happen.
            throw new IllegalStateException(ex);
        }
    }

    /** The app's request for the next hop: its head with the given target and headers, then its body (counted as sent). */
    private byte[] request(ConnectionHandler client, String target, String authorization, String connection) throws IOException {
        StringBuilder head = new StringBuilder(client.getMethod() + " " + target + " " + client.getVersion() + "\r\n");
        for (String h : client.getHeaders()) {
            // A header line with no colon gives an empty name and is kept.
            String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim().toLowerCase(Locale.ROOT);
            // Hop-by-hop headers from the app are dropped, including its own Proxy-Authorization,
            // so only the answer computed here reaches the upstream.
            if (!name.startsWith("proxy-") && !name.equals("connection") && !name.equals("keep-alive"))
                head.append(h).append("\r\n");
        }
        if (authorization != null)
            head.append("Proxy-Authorization: ").append(authorization).append("\r\n");
        // The caller chooses the connection header: Connection: close for an origin, or
        // Proxy-Connection: Keep-Alive for a proxy.
        head.append(connection).append("\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(client.getBody());
        // The counted size includes the head, and every resend during authentication is counted
        // again.
        stats.setBytesSent(stats.getBytesSent() + out.size());
        return out.toByteArray();
    }

    /** An upstream's response head for the app, which is to close the connection after it. */
    private static byte[] responseHead(List<String> head) throws IOException {
        StringBuilder out = new StringBuilder(head.get(0) + "\r\n");
        for (String h : head.subList(1, head.size())) {
            String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim().toLowerCase(Locale.ROOT);
            // The upstream's connection headers are replaced by a single Connection: close,
            // matching the one connection per request used here.
            if (!name.equals("connection") && !name.equals("proxy-connection") && !name.equals("keep-alive"))
                out.append(h).append("\r\n");
        }
        return out.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1");
    }

    /** Reads past a response body; false when the connection can't be used again. */
    private static boolean skipBody(InputStream in, List<String> head) throws IOException {
        List<String> headers = head.subList(1, head.size());
        String connection = ConnectionHandler.header(headers, "Proxy-Connection");
        if (connection == null)
            connection = ConnectionHandler.header(headers, "Connection");
        // With no Proxy-Connection or Connection header, HTTP/1.1 means keep-alive and anything
        // else means close.
        boolean keepAlive = connection != null ? connection.equalsIgnoreCase("keep-alive") : head.get(0).startsWith("HTTP/1.1");
        String length = ConnectionHandler.header(headers, "Content-Length");
        String encoding = ConnectionHandler.header(headers, "Transfer-Encoding");
        // Content-Length is checked before chunked encoding; the body is read into a buffer that
        // is then thrown away.
        if (length != null) {
            ConnectionHandler.readFully(in, new byte[Integer.parseInt(length.trim())]);
        } else if (encoding != null && encoding.equalsIgnoreCase("chunked")) {
            long size;
            do {
                size = Long.parseLong(ConnectionHandler.readHead(in).get(0).split(";")[0].trim(), 16);
                ConnectionHandler.readFully(in, new byte[(int) size]);
                in.read();
                in.read();
            } while (size > 0);
        } else {
            // Without a length or chunking, the body ends only when the connection does, so the
            // socket can't be used again.
            return false;
        }
        // Even after the body has been read in full, a proxy that said close gets a fresh
        // connection.
        return keepAlive;
    }

    private static void send(Socket socket, byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    /** A socket to the upstream (or to the target when it is null), past any SOCKS or TLS handshake. */
    private Socket open(HttpClientSettings.Upstream upstream, String host, int port) throws IOException {
        Socket socket = DronyApplication.newProxySocket();
        // in VPN mode the proxy's own traffic must stay out of the VPN
        DronyVPNService.protectSocket(socket);
        try {
            // A direct hop resolves the target here; a proxy hop resolves only the proxy and hands
            // the target's name to it.
            InetSocketAddress address = upstream == null ? NetworkUtils.resolveAddress(host, port)
                    : NetworkUtils.resolveAddress(upstream.host, upstream.port);
            socket.connect(address, settings.getConnectTimeout());
            // The read timeout stays on the socket for the handshakes and afterwards; 0 waits
            // without limit.
            socket.setSoTimeout(settings.getReadTimeout());
            if (upstream == null)
                return socket;
            // SOCKS5 is checked before isSocks, so only the remaining SOCKS types take the SOCKS4
            // handshake.
            if (upstream.type == HttpClientSettings.TYPE_SOCKS5)
                socks5(socket, host, port, upstream);
            else if (upstream.isSocks())
                socks4(socket, host, port, upstream.type == HttpClientSettings.TYPE_SOCKS4A);
            else if (upstream.type == HttpClientSettings.TYPE_HTTPS)
                return tls(socket, upstream);
            return socket;
        } catch (IOException | RuntimeException ex) {
            // The socket is closed on any failure before the error goes back to handleRequest,
            // which then tries the next hop.
            socket.close();
            throw ex;
        }
    }

    private static Socket tls(Socket socket, HttpClientSettings.Upstream upstream) throws IOException {
        try {
            SSLSocketFactory factory;
            SSLParameters parameters;
            // With trustAll (sslCheck 1) any certificate chain is accepted and no host name is
            // checked; otherwise the default trust store is used and the proxy's name is verified.
            if (upstream.trustAll) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                factory = context.getSocketFactory();
                parameters = context.getDefaultSSLParameters();
            } else {
                factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                parameters = SSLContext.getDefault().getDefaultSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
            }
            // The final true asks the layered socket to close the plain one along with it.
            SSLSocket ssl = (SSLSocket) new SslParamSocketFactory(factory, parameters).createSocket(socket, upstream.host, upstream.port, true);
            // The handshake runs now, so a TLS failure shows up in open, where the next hop can
            // still be tried.
            ssl.startHandshake();
            return ssl;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            // Checked exceptions from the SSLContext set-up are wrapped, so callers handle only
            // IOException.
            throw new IOException(ex);
        }
    }

    private static void socks4(Socket socket, String host, int port, boolean remoteDns) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Version 4, command 1 (connect), then the port in big-endian order; e.g. 8080 is sent as
        // 0x1F 0x90.
        out.write(new byte[] { 4, 1, (byte) (port >> 8), (byte) port });
        out.write(remoteDns ? new byte[] { 0, 0, 0, 1 } : InetAddress.getByName(host).getAddress());
        // Ends the user id, which is always sent empty.
        out.write(0);
        if (remoteDns) {
            out.write(host.getBytes("ISO-8859-1"));
            out.write(0);
        }
        send(socket, out.toByteArray());
        byte[] reply = new byte[8];
        ConnectionHandler.readFully(socket.getInputStream(), reply);
        // 0x5a is the SOCKS4 reply code for a granted request; any other reply ends the hop.
        if (reply[1] != 0x5a)
            throw new IOException("SOCKS4 upstream refused " + host + ":" + port + " (" + reply[1] + ")");
    }

    private static void socks5(Socket socket, String host, int port, HttpClientSettings.Upstream upstream) throws IOException {
        InputStream in = socket.getInputStream();
        boolean login = upstream.user != null && !upstream.user.isEmpty();
        // Offers no authentication (0) alone, or user name and password (2) as well when a user
        // name is set.
        send(socket, login ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
        byte[] choice = new byte[2];
        ConnectionHandler.readFully(in, choice);
        // When login was offered but the proxy chose no authentication, the else branch below
        // still accepts the proxy.
        if (login && choice[0] == 5 && choice[1] == 2) {
            // user name and password (RFC 1929)
            byte[] user = upstream.user.getBytes("UTF-8");
            byte[] password = (upstream.password != null ? upstream.password : "").getBytes("UTF-8");
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(1);
            auth.write(user.length);
            auth.write(user);
            auth.write(password.length);
            auth.write(password);
            send(socket, auth.toByteArray());
            ConnectionHandler.readFully(in, choice);
            // The second byte of the sub-negotiation reply is 0 on success.
            if (choice[1] != 0)
                throw new IOException("SOCKS5 upstream refused the user name and password (" + choice[1] + ")");
        } else if (choice[0] != 5 || choice[1] != 0)
            throw new IOException("SOCKS5 upstream wants an unsupported authentication (" + choice[1] + ")");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = host.getBytes("ISO-8859-1");
        // Version 5, command 1 (connect), a reserved 0, and address type 3 (a domain name) with a
        // one-byte length, so the proxy resolves the target.
        out.write(new byte[] { 5, 1, 0, 3, (byte) name.length });
        out.write(name);
        out.write(new byte[] { (byte) (port >> 8), (byte) port });
        send(socket, out.toByteArray());
        byte[] reply = new byte[4];
        ConnectionHandler.readFully(in, reply);
        if (reply[1] != 0)
            throw new IOException("SOCKS5 upstream refused " + host + ":" + port + " (" + reply[1] + ")");
        // The bound address that follows has a size set by its type: 4 bytes for type 1 (IPv4), 16
        // for type 4 (IPv6), otherwise a length byte and a name; the extra 2 bytes are the port.
        // All of it is read and discarded, so the stream starts at the tunnel data.
        int length = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.read();
        ConnectionHandler.readFully(in, new byte[length + 2]);
    }
}

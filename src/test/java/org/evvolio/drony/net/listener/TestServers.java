/*
 * Provides loopback servers whose behaviour is set by handle: an origin that answers every
 * request, an HTTP proxy that demands Basic, Digest or NTLM credentials before relaying, and a
 * SOCKS5 proxy with an optional user and password. The constructor binds an ephemeral port and
 * starts a daemon accept loop. That loop gives each connection its own daemon thread and closes
 * the socket when handle returns or throws. Handler threads write seen and received while the test
 * thread reads them, hence the synchronized list and the atomic counter. close ends the accept
 * loop, since accept then throws.
 */
package org.evvolio.drony.net.listener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.evvolio.drony.net.auth.ConnectionHandler;
import org.evvolio.drony.net.http.ChallengeParser;

/** Small servers on 127.0.0.1 for the proxy tests: an origin, HTTP upstream proxies with authentication, a SOCKS5 proxy. */
abstract class TestServers implements AutoCloseable {

    final ServerSocket server;
    /** What the server accepted: request lines, and the Proxy-Authorization values that passed. */
    final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /** The bytes of the requests the origin read. */
    final AtomicLong received = new AtomicLong();

    TestServers() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        // The accepted socket is taken into try-with-resources inside the handler
                        // thread, so it closes however handle ends.
                        try (Socket socket = s) {
                            handle(socket);
                        } catch (Exception ignored) {
                            // the peer went away
                        }
                    });
                    // Daemon threads do not keep the JVM alive if a handler or pipe is still
                    // blocked when the tests end.
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException closed) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    abstract void handle(Socket s) throws Exception;

    /** Answers each request with "hello <path>". */
    static TestServers origin() throws IOException {
        return new TestServers() {
            void handle(Socket s) throws Exception {
                List<String> head = ConnectionHandler.readHead(s.getInputStream());
                seen.add(head.get(0));
                // Adds 4 to the joined lines for the ending of the last line and the blank line;
                // for example, lines of 15 and 7 characters give 15 + 2 + 7 + 4 = 28 bytes.
                received.addAndGet(String.join("\r\n", head).length() + 4);
                // The body echoes the request path, so GET /plain HTTP/1.1 gives hello /plain.
                byte[] body = ("hello " + head.get(0).split(" ")[1]).getBytes("UTF-8");
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
                s.getOutputStream().write(body);
            }
        };
    }

    /** An HTTP proxy that wants "Basic", "Digest" or "NTLM" credentials user/password (NTLM domain DOM) before it relays. */
    static TestServers upstream(String scheme, String user, String password) throws IOException {
        return new TestServers() {
            void handle(Socket s) throws Exception {
                InputStream in = s.getInputStream();
                Type2Message type2 = null;
                // Loops on one connection so a client can retry after a 407; the NTLM type 2
                // message lives only for this connection, so both NTLM rounds must use the same
                // socket.
                while (true) {
                    List<String> head = ConnectionHandler.readHead(in);
                    String auth = ConnectionHandler.header(head, "Proxy-Authorization");
                    // The challenge is rebuilt for every request; for NTLM the bare scheme name
                    // opens the handshake and is replaced below by a type 2 message.
                    String challenge = scheme.equals("Digest") ? "Digest realm=\"lab\", nonce=\"n0nce\", qop=\"auth,auth-int\", opaque=\"op\"" : scheme.equals("Basic") ? "Basic realm=\"lab\"" : "NTLM";
                    boolean ok = false;
                    if (auth != null && scheme.equals("Basic")) {
                        ok = auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
                    } else if (auth != null && scheme.equals("Digest") && auth.startsWith("Digest ")) {
                        Map<String, String> p = ChallengeParser.parse(auth);
                        // HA1 is md5(user:lab:password) and HA2 is md5(method:uri), with the
                        // method taken from the request line; the expected response combines them
                        // with the nonce and the nc, cnonce and qop the client sent.
                        String ha1 = md5(user + ":lab:" + password);
                        String ha2 = md5(head.get(0).split(" ")[0] + ":" + p.get("uri"));
                        ok = p.get("username").equals(user) && "op".equals(p.get("opaque")) && p.get("response").equals(
                                md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2));
                    } else if (auth != null && scheme.equals("NTLM") && auth.startsWith("NTLM ")) {
                        byte[] message = Base64.getDecoder().decode(auth.substring(5));
                        // The byte after the 8-byte NTLMSSP signature is the message type: 1 is a
                        // negotiate message, answered with a type 2 challenge built from fixed
                        // server challenge bytes and domain DOM.
                        if (message[8] == 1) {
                            type2 = new Type2Message(new Type1Message(message), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "DOM");
                            challenge = "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray());
                        } else if (type2 != null) {
                            Type3Message type3 = new Type3Message(message);
                            byte[] lm = type3.getLMResponse();
                            // The expected LMv2 response is recomputed from the type 2 challenge
                            // and the known password, taking the client challenge from bytes 16 to
                            // 24 of the response the client sent.
                            ok = type3.getUser().equals(user) && Arrays.equals(lm, Type3Message.getLMv2Response(type2, type3.getDomain(),
                                    user, password, Arrays.copyOfRange(lm, 16, 24)));
                        }
                    }
                    if (!ok) {
                        // Any failure, including a first request without credentials or an NTLM
                        // negotiate, gets a 407 with the current challenge and a 4-byte deny body,
                        // and the loop then waits for the next request.
                        s.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge
                                + "\r\nContent-Length: 4\r\n\r\ndeny").getBytes("UTF-8"));
                        continue;
                    }
                    // Only accepted headers reach seen; the connection is then relayed and closed.
                    seen.add(auth);
                    relay(s, head);
                    return;
                }
            }
        };
    }

    /** A SOCKS5 proxy without authentication, or (user given) one that wants this user name and password (RFC 1929). */
    static TestServers socks5(String user, String password) throws IOException {
        return new TestServers() {
            void handle(Socket s) throws Exception {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] greeting = new byte[2];
                // The greeting is a version byte and a count of methods, followed by that many
                // method bytes.
                ConnectionHandler.readFully(in, greeting);
                byte[] methods = new byte[greeting[1]];
                ConnectionHandler.readFully(in, methods);
                if (user != null) {
                    // Method 2 is user and password; if it is missing, the reply 0xff refuses and
                    // the handler closes. The sub-negotiation must start with version 1, then a
                    // length-prefixed name and a length-prefixed password.
                    boolean offered = new String(methods, "ISO-8859-1").indexOf(2) >= 0;
                    out.write(new byte[] { 5, (byte) (offered ? 2 : 0xff) });
                    if (!offered || in.read() != 1)
                        return;
                    byte[] name = new byte[in.read()];
                    ConnectionHandler.readFully(in, name);
                    byte[] secret = new byte[in.read()];
                    ConnectionHandler.readFully(in, secret);
                    boolean ok = user.equals(new String(name, "UTF-8")) && password.equals(new String(secret, "UTF-8"));
                    // Status 0 accepts; on a mismatch status 1 is sent and the connection closes
                    // before any target is recorded.
                    out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
                    if (!ok)
                        return;
                } else {
                    out.write(new byte[] { 5, 0 });
                }
                // The request header holds version, command, a reserved byte, the address type and
                // the first address byte, which is taken as the length of a domain name, so only
                // that address form is read.
                byte[] request = new byte[5];
                ConnectionHandler.readFully(in, request);
                byte[] host = new byte[request[4]];
                ConnectionHandler.readFully(in, host);
                byte[] port = new byte[2];
                ConnectionHandler.readFully(in, port);
                // The port is two bytes, big-endian: the bytes 0x1f 0x90 give 31 * 256 + 144 =
                // 8080.
                seen.add(new String(host, "UTF-8") + ":" + (((port[0] & 0xff) << 8) | (port[1] & 0xff)));
                try (Socket target = new Socket(new String(host, "UTF-8"), ((port[0] & 0xff) << 8) | (port[1] & 0xff))) {
                    out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
                    pipe(s, target);
                }
            }
        };
    }

    /** Serves a proxy request: a CONNECT tunnel, or a GET sent on to its origin. */
    static void relay(Socket client, List<String> head) throws Exception {
        // For CONNECT the target is the host:port in the request line. For other methods the line
        // holds an absolute URI, which is rewritten to a path with a new Host header and
        // Connection: close, so that the origin closes and pipe ends. Headers other than the
        // request line are not sent on.
        String[] line = head.get(0).split(" ");
        if (line[0].equals("CONNECT")) {
            String[] hp = line[1].split(":");
            try (Socket target = new Socket(hp[0], Integer.parseInt(hp[1]))) {
                // The 200 goes out only after the target has connected; a failed connect throws,
                // and the client socket is closed with no reply.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("UTF-8"));
                pipe(client, target);
            }
        } else {
            URI uri = URI.create(line[1]);
            try (Socket target = new Socket(uri.getHost(), uri.getPort())) {
                target.getOutputStream().write((line[0] + " " + uri.getRawPath() + " HTTP/1.1\r\nHost: " + uri.getAuthority()
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                pipe(client, target);
            }
        }
    }

    /** Copies both ways until the target closes. */
    static void pipe(Socket client, Socket target) throws Exception {
        // Copying from client to target runs on its own thread while this thread copies from
        // target to client; when the target closes, shutting down the client's output lets the
        // client's read reach end of stream.
        Thread up = new Thread(() -> {
            try {
                client.getInputStream().transferTo(target.getOutputStream());
            } catch (IOException ignored) {
                // closed
            }
        });
        up.setDaemon(true);
        up.start();
        target.getInputStream().transferTo(client.getOutputStream());
        client.shutdownOutput();
    }

    static String md5(String text) throws Exception {
        // Lowercase hex, two digits per byte, so byte 0x0a becomes 0a, which is the form the
        // Digest check compares.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}

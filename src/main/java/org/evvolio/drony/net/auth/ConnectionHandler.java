/*
 * readRequest must run first. It parses the request line, the headers and an optional body into
 * the fields that the getters return, and turns a path-only target into an absolute http URL built
 * from the Host header. The static helpers readHead, header, headerValues and readFully also serve
 * upstream responses. write marks the exchange as answered, so isAnswered tells callers whether
 * the app has already received bytes before they send an error.
 */
package org.evvolio.drony.net.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The client side of one proxied request: reads the app's request (an absolute URL, a CONNECT
 * "host:port" or, when the VPN hands plain HTTP over, a path with a Host header) and writes the
 * answers the proxy gives itself. Heads are read byte by byte, so whatever follows them stays in
 * the socket for the forwarder.
 */
public class ConnectionHandler {

    /**
     * The limit on the bytes of one head, counted across all its lines including the line endings,
     * so a peer that never sends a blank line can't make the buffers grow without end.
     */
    private static final int MAX_HEAD = 65536;

    private final Socket socket;
    private String method;
    private String target;
    private String version;
    private String host;
    private int port;
    private String path;
    /**
     * Before readRequest these defaults give an empty header list and an empty body, so those
     * getters never return null.
     */
    private List<String> headers = new ArrayList<String>();
    private byte[] body = new byte[0];
    private boolean answered = false;

    public ConnectionHandler(Socket socket) {
        this.socket = socket;
    }

    /** Reads the request line, the headers and a Content-Length body; false when nothing came. */
    public boolean readRequest() throws IOException {
        InputStream in = socket.getInputStream();
        List<String> head = readHead(in);
        if (head == null)
            return false;
        // Splits on single spaces, so a request line with extra spaces or without a version fails
        // as a bad request.
        String[] parts = head.get(0).split(" ");
        if (parts.length != 3)
            throw new IOException("Bad request line: " + head.get(0));
        method = parts[0].toUpperCase();
        target = parts[1];
        version = parts[2];
        // A view into the head list, not a copy; only the request line is left out.
        headers = head.subList(1, head.size());
        String length = header(headers, "Content-Length");
        if (length != null) {
            // The whole body is buffered here before any routing happens; a non-numeric length
            // throws NumberFormatException.
            body = new byte[Integer.parseInt(length.trim())];
            readFully(in, body);
        }
        // For a CONNECT the target is "host:port"; lastIndexOf keeps IPv6 colons in the host, so
        // "[::1]:443" gives host "::1" and port 443.
        if (isConnect()) {
            int colon = target.lastIndexOf(':');
            host = target.substring(0, colon).replace("[", "").replace("]", "");
            port = Integer.parseInt(target.substring(colon + 1));
            // For a CONNECT, path holds the whole "host:port", since there is no path to send.
            path = target;
        } else {
            // A path-only target is prefixed with the Host header so that URI can extract the host
            // and the port.
            URI uri = URI.create(target.startsWith("/") ? "http://" + header(headers, "Host") + target : target);
            host = uri.getHost();
            port = uri.getPort() > 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
            path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null)
                path += "?" + uri.getRawQuery();
            // The target is rewritten after parsing, so getTarget is absolute for non-CONNECT
            // requests as well; the upstream proxy request and PacUrl rely on that.
            if (target.startsWith("/"))
                target = "http://" + header(headers, "Host") + target;
        }
        return true;
    }

    public boolean isConnect() {
        return "CONNECT".equals(method);
    }

    public String getMethod() {
        return method;
    }

    /** The absolute URL, or "host:port" for a CONNECT. */
    public String getTarget() {
        return target;
    }

    public String getVersion() {
        return version;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The path and query for an origin server. */
    public String getPath() {
        return path;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public Socket getSocket() {
        return socket;
    }

    /** True once anything was written back to the app. */
    public boolean isAnswered() {
        return answered;
    }

    public void write(byte[] data) throws IOException {
        // Set before writing, so a write that then fails still counts as answered.
        answered = true;
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    /** Answers the app with a short text page and closes the exchange. */
    public void sendError(int code, String reason, String text) throws IOException {
        // The body is encoded first, so Content-Length gives its byte count rather than its
        // character count.
        byte[] content = (text + "\n").getBytes("UTF-8");
        write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/plain\r\nContent-Length: " + content.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        write(content);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed
        }
    }

    /** The lines of an HTTP head up to the empty line; null at the end of the stream. */
    public static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        // Each line is collected as bytes and decoded as ISO-8859-1, which maps every byte to one
        // char, so the head survives unchanged when it is encoded again.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        int c;
        while ((c = in.read()) != -1) {
            if (++total > MAX_HEAD)
                throw new IOException("HTTP head too long");
            if (c == '\n') {
                String s = line.toString("ISO-8859-1");
                // Accepts both CRLF and bare LF line endings.
                if (s.endsWith("\r"))
                    s = s.substring(0, s.length() - 1);
                line.reset();
                if (s.isEmpty()) {
                    // Blank lines before the first line are skipped, so stray line breaks between
                    // requests don't end an empty head.
                    if (lines.isEmpty())
                        continue;
                    return lines;
                }
                lines.add(s);
            } else {
                line.write(c);
            }
        }
        // End of stream with nothing read means the peer closed cleanly; readRequest turns this
        // null into false.
        if (lines.isEmpty())
            return null;
        // A head cut off by the end of the stream is an error, unlike a clean close.
        throw new IOException("Connection closed inside an HTTP head");
    }

    /** The first value of the named header, or null. */
    public static String header(List<String> headers, String name) {
        // For example, with "Host: a" and then "host: b" this returns "a"; names are matched
        // without regard to case.
        List<String> values = headerValues(headers, name);
        return values.isEmpty() ? null : values.get(0);
    }

    public static List<String> headerValues(List<String> headers, String name) {
        List<String> values = new ArrayList<String>();
        for (String h : headers) {
            int colon = h.indexOf(':');
            // colon > 0 skips lines that have no name; the value is trimmed, so "X:  v " gives
            // "v".
            if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase(name))
                values.add(h.substring(colon + 1).trim());
        }
        return values;
    }

    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        // read may return fewer bytes than asked for, so this loops until the buffer is full; a
        // zero-length buffer returns at once.
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0)
                throw new IOException("Connection closed inside a body");
            done += n;
        }
    }
}

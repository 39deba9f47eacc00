/*
 * Runs a blocking accept loop for one proxy address and gives every accepted socket its own daemon
 * thread. That thread reads the request, builds the app's ConnectionInfo from the resolver or from
 * headers, and asks the manager for a rule. It then either answers 403, or hands the request to
 * ProxyAuthHandler and passes both sockets to SocketForwarder. shutdown() sets the stopped flag
 * and closes the server socket so the blocked accept() throws, which ends run(). Every connection,
 * however it ends, is handed back to the manager with its id in serve()'s finally block.
 */
package org.evvolio.drony.net.listener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.connections.ConnectionStats;
import org.evvolio.drony.net.auth.ConnectionHandler;
import org.evvolio.drony.net.http.HttpClientSettings;
import org.evvolio.drony.net.http.ProxyAuthHandler;
import org.zennorel.vpn.lib.ClientResolver;
import org.zennorel.vpn.lib.ConnectionInfo;

/**
 * Accepts the apps' proxy connections on one address and serves each on its own thread: the app
 * is identified, the filter decides, and the request goes its route; then both sockets are
 * forwarded until either side closes.
 */
public class ListenerTask implements Runnable {

    private static final Logger logger = Logger.getLogger(ListenerTask.class.getName());
    /**
     * Static, so ids are unique across all listeners in the process; the first connection gets 1.
     */
    private static final AtomicLong connectionIds = new AtomicLong();

    private final ProxyManager manager;
    private final ListenerAddress address;
    /**
     * server and runner are written by the accept thread and read by shutdown() on another thread,
     * hence volatile.
     */
    private volatile ServerSocket server;
    private volatile Thread runner;
    /**
     * Lets the catch in run() tell a requested stop from a real failure.
     */
    private volatile boolean stopped = false;

    public ListenerTask(ProxyManager manager, ListenerAddress address) {
        this.manager = manager;
        this.address = address;
    }

    public ListenerAddress getAddress() {
        return address;
    }

    @Override
    public void run() {
        // Recorded so shutdown() can join this thread, and can skip joining when it is itself
        // called on this thread.
        runner = Thread.currentThread();
        try {
            server = new ServerSocket();
            // Set before bind, so a port just released by an earlier listener can be bound again;
            // 50 is the backlog of pending connections.
            server.setReuseAddress(true);
            server.bind(address.getSocketAddress(), 50);
            logger.info("Proxy listening on " + address);
            // The flag is only checked between accepts; a stop takes effect because closeServer()
            // makes the blocked accept() throw.
            while (!stopped) {
                final Socket client = server.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "Connection-" + address.getPort() + "-" + client.getPort());
                // Daemon, so open connections do not keep the JVM alive.
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ex) {
            // After shutdown() the closed socket makes accept() throw; that is expected and not
            // logged.
            if (!stopped)
                logger.warning("Listener " + address + " failed: " + ex);
        } finally {
            // Also runs when bind fails; a repeated close is harmless because closeServer()
            // ignores its IOException.
            closeServer();
            logger.info("Not listening on " + address);
        }
    }

    /**
     * Closes the listening socket and waits (5 s at most) until the port is let go; false when
     * the listener doesn't end. Connections already served go on until they end.
     */
    public boolean shutdown() {
        // Set before the socket is closed, so run() already sees it when accept() fails.
        stopped = true;
        closeServer();
        Thread t = runner;
        // A thread cannot join itself; a null runner means run() has not started yet, so there is
        // nothing to wait for.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            return !t.isAlive();
        }
        return true;
    }

    private void closeServer() {
        try {
            if (server != null)
                server.close();
        } catch (IOException ex) {
            // already closed
        }
    }

    private void serve(Socket client) {
        // Taken first so that even a connection failing at once has an id for the close call in
        // finally.
        long id = connectionIds.incrementAndGet();
        ConnectionContext context = new ConnectionContext(client);
        ConnectionHandler handler = new ConnectionHandler(client);
        // The context keeps the handler and, later, the upstream closer, so finally can release
        // whatever was opened before a failure.
        context.setHandler(handler);
        try {
            // False means no usable request; returning still passes through finally.
            if (!handler.readRequest())
                return;
            ConnectionInfo app = identify(client, handler);
            int rule = manager.registerRequest(app);
            // A deny rule is answered at once, before any upstream connection is opened.
            if (rule == DronyApplication.RULE_DENY_ALL) {
                handler.sendError(403, "Forbidden", "Drony: " + handler.getHost() + " is blocked for this app");
                return;
            }
            ConnectionStats stats = new ConnectionStats();
            stats.setConnectionInfo(app);
            stats.setNetworkId(manager.getProfileName());
            stats.setHostname(handler.getHost());
            stats.setPort(handler.getPort());
            stats.setProtocol(handler.getMethod());
            stats.setUrl(handler.getTarget());
            stats.setClientIp(client.getInetAddress().getHostAddress());
            ProxyAuthHandler route = new ProxyAuthHandler(HttpClientSettings.getInstance(DronyApplication.appContext), rule, stats);
            try {
                // The second argument is true only when the request carried a body.
                context.setCloser(route.handleRequest(handler, handler.getBody().length > 0, app));
            } catch (IOException failed) {
                // nothing reached the app yet: one more try after the retry delay (seconds)
                if (handler.isAnswered())
                    throw failed;
                // The delay is in seconds, e.g. 3 gives a 3000 ms sleep; a second failure is not
                // caught here and goes to the outer catch.
                Thread.sleep(manager.getRetryDelay(handler) * 1000);
                context.setCloser(route.handleRequest(handler, handler.getBody().length > 0, app));
            }
            // Only known after the route connected: the address of the upstream socket the closer
            // holds.
            stats.setRemoteHost(context.getCloser().getSocket().getInetAddress().getHostAddress());
            SocketForwarder.forward("Forward-" + id, client, context.getCloser().getSocket(), manager, stats, route.getAnswerLength());
        } catch (Exception ex) {
            logger.fine("Connection " + id + " to " + handler.getTarget() + " failed: " + ex);
            try {
                // A 502 is sent only if nothing was answered yet and a request line was parsed
                // (method set); otherwise the app either got a response or never sent a request.
                if (!handler.isAnswered() && handler.getMethod() != null)
                    handler.sendError(502, "Bad Gateway", "Drony: " + ex.getMessage());
            } catch (IOException ignored) {
                // the app is gone
            }
        } finally {
            // Without a host the request never got far enough to name a target, so the host-less
            // close is used.
            if (handler.getHost() != null)
                manager.closeConnectionWithHost(context.getHandler(), context.getCloser(), id, handler.getHost(), true);
            else
                manager.closeConnection(id, context.getHandler(), context.getCloser(), true);
        }
    }

    /**
     * The app behind the connection, by its socket (ClientResolver), else by the headers the VPN
     * adds (X-ZennoRel-Id, X-ZennoRel-PName); its remote side is the requested target.
     */
    private ConnectionInfo identify(Socket client, ConnectionHandler handler) {
        String namespace = "";
        String label = ConnectionHandler.header(handler.getHeaders(), "X-ZennoRel-PName");
        int uid = -1;
        // A missing or non-numeric header, including null, makes parseInt throw, and uid stays -1.
        try {
            uid = Integer.parseInt(ConnectionHandler.header(handler.getHeaders(), "X-ZennoRel-Id"));
        } catch (Exception ex) {
            // not from the VPN
        }
        ClientResolver resolver = manager.getResolver();
        // Looked up by the client's address and port and the listener's local address and port; a
        // null resolver skips this step.
        ConnectionInfo owner = resolver == null ? null : resolver.resolveTcp(client.getInetAddress().getHostAddress(), client.getPort(),
                client.getLocalAddress().getHostAddress(), handler.getHost(), client.getLocalPort());
        // A resolved owner replaces the header values entirely.
        if (owner != null) {
            namespace = owner.getNamespace();
            label = owner.getLabel();
            uid = owner.getId();
        }
        return new ConnectionInfo(new String[] { namespace }, new String[] { label }, new String[] { "" }, ClientResolver.protocol, 0,
                client.getInetAddress().getHostAddress(), client.getPort(), null, handler.getPort(), handler.getHost(), uid);
    }
}

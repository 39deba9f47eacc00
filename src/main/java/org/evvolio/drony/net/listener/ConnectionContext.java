/*
 * Pairs an accepted socket with a handler and a closer that are attached after construction
 * through the setters and read back by callers.
 */
package org.evvolio.drony.net.listener;

import java.io.IOException;
import java.net.Socket;

import org.evvolio.drony.net.auth.ConnectionCloser;
import org.evvolio.drony.net.auth.ConnectionHandler;

public class ConnectionContext
{
    private Socket socket = null;
    private ConnectionHandler handler = null;
    private ConnectionCloser closer = null;

    public ConnectionContext(Socket s)
    {
        this.socket = s;
    }

    /**
     * Closes only the socket and ignores any IOException; the handler and closer are left for
     * their owners to close.
     */
    public void close()
    {
        try
        {
            this.socket.close();
        }
        catch (IOException ex)
        {
        }
    }

    public ConnectionHandler getHandler()
    {
        return this.handler;
    }

    public ConnectionCloser getCloser()
    {
        return this.closer;
    }

    public void setHandler(ConnectionHandler h)
    {
        this.handler = h;
    }

    public void setCloser(ConnectionCloser c)
    {
        this.closer = c;
    }
}

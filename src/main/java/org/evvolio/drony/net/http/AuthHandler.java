/*
 * Defines how a request on a connection is handled for authentication; the result is the
 * ConnectionCloser for that request, and I/O failures are thrown.
 */
package org.evvolio.drony.net.http;

import java.io.IOException;

import org.evvolio.drony.net.auth.ConnectionCloser;
import org.evvolio.drony.net.auth.ConnectionHandler;
import org.zennorel.vpn.lib.ConnectionInfo;

public interface AuthHandler {

  /**
   * Handles a request on the given connection.
   * @return {@link ConnectionCloser} for the handled request
   * @throws IOException
   */
  ConnectionCloser handleRequest(ConnectionHandler connection, boolean isBodyExpected, ConnectionInfo app) throws IOException;

}

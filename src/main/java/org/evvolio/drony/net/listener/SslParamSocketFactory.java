/*
 * Wraps another SSLSocketFactory so that every socket it creates gets one fixed SSLParameters
 * object before it is returned. Each createSocket overload delegates, casts the result to
 * SSLSocket and applies the parameters, while cipher suite queries go straight to the delegate.
 */
package org.evvolio.drony.net.listener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslParamSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final SSLParameters sslParameters;

    public SslParamSocketFactory(SSLSocketFactory delegate, SSLParameters sslParameters) {
        this.delegate = delegate;
        this.sslParameters = sslParameters;
    }

    private void applyParameters(SSLSocket socket) {
        socket.setSSLParameters(sslParameters);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The cast throws ClassCastException if the delegate returns a socket that is not an
        // SSLSocket.
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
        applyParameters(socket);
        return socket;
    }

    /**
     * These lists come from the delegate and do not reflect any restriction set in the parameters.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress inetAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port, inetAddress, localPort);
        applyParameters(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
        applyParameters(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
        applyParameters(socket);
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected here, so the parameters are in place before any connect
        // or handshake.
        SSLSocket socket = (SSLSocket) delegate.createSocket();
        applyParameters(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over the existing socket s; with autoClose true, closing the returned socket
        // also closes s.
        SSLSocket socket = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
	applyParameters(socket);
        return socket;
    }
}

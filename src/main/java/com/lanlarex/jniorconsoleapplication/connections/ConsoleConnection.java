/*
 * Abstract base for console transports: subclasses connect, close, send and describe the link, and
 * report connection state and received bytes through the shared notifier that callers subscribe to
 * with addConnectionListener.
 */
package com.lanlarex.jniorconsoleapplication.connections;

import com.lanlarex.janoslib.net.TCPConnectionListenerNotifier;
import com.lanlarex.janoslib.net.TcpConnectionListener;

public abstract class ConsoleConnection {

    protected final TCPConnectionListenerNotifier _connectionListenerNotifier
            = new TCPConnectionListenerNotifier();

    public abstract void connect() throws Exception;

    public abstract void close();

    public abstract String getConnectionInfo();

    public abstract void send(String data);

    public void addConnectionListener(TcpConnectionListener listener) {
        _connectionListenerNotifier.addConnectionListener(listener);
    }
}

package com.lanlarex.janoslib.net;

import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every connection event to each added listener, in the order they were added. Listeners
 * may be added on one thread while events are delivered on another.
 */
public class TCPConnectionListenerNotifier {

    private final CopyOnWriteArrayList<TcpConnectionListener> _listeners = new CopyOnWriteArrayList<>();

    public void addConnectionListener(TcpConnectionListener listener) {
        _listeners.add(listener);
    }

    public void notifyConnectionAttempt(EventObject evt) {
        for (TcpConnectionListener listener : _listeners) {
            listener.connectionAttempt(evt);
        }
    }

    public void notifyConnectionEstablished(EventObject evt) {
        for (TcpConnectionListener listener : _listeners) {
            listener.connectionEstablished(evt);
        }
    }

    public void notifyConnectionClosed(EventObject evt) {
        for (TcpConnectionListener listener : _listeners) {
            listener.connectionClosed(evt);
        }
    }

    public void notifyConnectionFailed(EventObject evt) {
        for (TcpConnectionListener listener : _listeners) {
            listener.connectionFailed(evt);
        }
    }

    public void notifyBytesReceived(BytesReceivedEvent evt) {
        for (TcpConnectionListener listener : _listeners) {
            listener.bytesReceived(evt);
        }
    }
}

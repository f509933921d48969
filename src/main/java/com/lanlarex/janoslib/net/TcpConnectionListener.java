package com.lanlarex.janoslib.net;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Receives the state changes of a connection and the bytes read from it.
 */
public interface TcpConnectionListener extends EventListener {

    void connectionAttempt(EventObject evt);

    void connectionEstablished(EventObject evt);

    void connectionClosed(EventObject evt);

    void connectionFailed(EventObject evt);

    void bytesReceived(BytesReceivedEvent evt);
}

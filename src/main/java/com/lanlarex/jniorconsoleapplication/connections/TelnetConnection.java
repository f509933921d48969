/*
 * Console transport over a raw TCP link. It wraps a TcpConnection set up with host, port and a
 * logger, and passes connect, close, send and connection info through to it. It re-raises each of
 * the connection's listener events with itself as the source. Received data has its leading telnet
 * command sequences stripped before listeners see it.
 */
package com.lanlarex.jniorconsoleapplication.connections;

import com.lanlarex.janoslib.net.BytesReceivedEvent;
import com.lanlarex.janoslib.net.TcpConnection;
import com.lanlarex.janoslib.net.TcpConnectionListener;
import com.lanlarex.jniorconsoleapplication.RollingLog;

import java.util.EventObject;
import java.util.logging.Logger;

public class TelnetConnection extends ConsoleConnection implements TcpConnectionListener {

    private final TcpConnection _telnetClient;

    public TelnetConnection(String host, int port) {
        Logger logger = RollingLog.getLogger(String.format("TelnetConnection_%s_%s", host, ""));
        _telnetClient = new TcpConnection();
        _telnetClient.setLog(logger);
        _telnetClient.setHostInformation(host, port);
    }

    @Override
    public void connect() throws Exception {
        // Registered before connecting so that the attempt, established and failed events of this
        // very connection reach the listeners.
        _telnetClient.addConnectionListener(this);
        _telnetClient.connect();
    }

    @Override
    public void close() {
        _telnetClient.close();
    }

    @Override
    public String getConnectionInfo() {
        return _telnetClient.getConnectionInfo();
    }

    @Override
    public void send(String data) {
        _telnetClient.send(data);
    }

    @Override
    public void connectionAttempt(EventObject evt) {
        // Each callback raises a fresh event whose source is this wrapper, so subscribers never
        // see the inner TcpConnection.
        _connectionListenerNotifier.notifyConnectionAttempt(new EventObject(this));
    }

    @Override
    public void connectionEstablished(EventObject evt) {
        _connectionListenerNotifier.notifyConnectionEstablished(new EventObject(this));
    }

    @Override
    public void connectionClosed(EventObject evt) {
        _connectionListenerNotifier.notifyConnectionClosed(new EventObject(this));
    }

    @Override
    public void connectionFailed(EventObject evt) {
        _connectionListenerNotifier.notifyConnectionFailed(new EventObject(this));
    }

    @Override
    public void bytesReceived(BytesReceivedEvent evt) {
        // Copies just the event's slice, so the forwarded event indexes from zero in an array this
        // method owns.
        byte[] bytes = new byte[evt.getLength()];
        int offset;
        System.arraycopy(evt.getBytes(), evt.getOffset(), bytes, 0, evt.getLength());

        // skip leading three-byte telnet IAC (0xFF) command sequences
        offset = 0;
        while (offset < bytes.length && (bytes[offset] & 0xFF) == 255) {
            offset += 3;
        }
        // A sequence cut off at the end overshoots the array. Two bytes starting with 0xFF give
        // offset 3, which is clamped to 2, so listeners get a zero-length event. Seven bytes with
        // 0xFF at indexes 0 and 3 give offset 6 and one data byte.
        if (offset > bytes.length) {
            offset = bytes.length;
        }

        _connectionListenerNotifier.notifyBytesReceived(
                new BytesReceivedEvent(this, bytes, offset,
                        (bytes.length - offset)
                )
        );
    }

}

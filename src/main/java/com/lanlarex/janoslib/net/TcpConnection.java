package com.lanlarex.janoslib.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TCP link to a host. connect() reports the attempt and then either the established connection
 * or the failure to its listeners; once established, a reader thread hands every chunk it reads to
 * the listeners and reports the close when the stream ends, a read fails or close() is called.
 */
public class TcpConnection implements Runnable {

    private final TCPConnectionListenerNotifier _connectionListenerNotifier = new TCPConnectionListenerNotifier();
    private Logger _log = Logger.getLogger(TcpConnection.class.getName());
    private String _host;
    private int _port;
    private Socket _socket;
    private OutputStream _outputStream;

    public void setLog(Logger log) {
        _log = log;
    }

    public void setHostInformation(String host, int port) {
        _host = host;
        _port = port;
    }

    public void addConnectionListener(TcpConnectionListener listener) {
        _connectionListenerNotifier.addConnectionListener(listener);
    }

    public String getConnectionInfo() {
        return String.format("%s:%d", _host, _port);
    }

    /**
     * Failures are logged and reported to the listeners, not thrown. A close() while the connect
     * is still pending makes it fail.
     */
    public void connect() {
        _connectionListenerNotifier.notifyConnectionAttempt(new EventObject(this));
        final Socket socket = new Socket();
        synchronized (this) {
            _socket = socket;
        }
        try {
            socket.connect(new InetSocketAddress(_host, _port));
            _outputStream = socket.getOutputStream();
        } catch (IOException ex) {
            _log.log(Level.WARNING, String.format("unable to connect to %s", getConnectionInfo()), ex);
            closeQuietly(socket);
            _connectionListenerNotifier.notifyConnectionFailed(new EventObject(this));
            return;
        }
        _log.info(String.format("connected to %s", getConnectionInfo()));
        _connectionListenerNotifier.notifyConnectionEstablished(new EventObject(this));
        final Thread thread = new Thread(this, "TcpConnection:" + getConnectionInfo());
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        synchronized (this) {
            if (null != _socket) {
                closeQuietly(_socket);
            }
        }
    }

    public void send(String data) {
        try {
            _outputStream.write(data.getBytes());
            _outputStream.flush();
        } catch (IOException ex) {
            _log.log(Level.WARNING, String.format("unable to send to %s", getConnectionInfo()), ex);
        }
    }

    /**
     * The reader thread. The buffer is reused, so a listener that keeps the bytes must copy them.
     */
    @Override
    public void run() {
        final byte[] buffer = new byte[4096];
        try {
            final InputStream inputStream = _socket.getInputStream();
            int count;
            while (0 <= (count = inputStream.read(buffer))) {
                _connectionListenerNotifier.notifyBytesReceived(new BytesReceivedEvent(this, buffer, 0, count));
            }
        } catch (IOException ex) {
            _log.log(Level.INFO, String.format("read from %s ended", getConnectionInfo()), ex);
        }
        closeQuietly(_socket);
        _log.info(String.format("disconnected from %s", getConnectionInfo()));
        _connectionListenerNotifier.notifyConnectionClosed(new EventObject(this));
    }

    private void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
            _log.log(Level.WARNING, null, ex);
        }
    }
}

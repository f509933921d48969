/*
 * Runs a WebSocket client over a plain or TLS socket that exchanges JSON text messages with one
 * host. open starts a thread whose run method connects, writes the upgrade request, checks the
 * reply and then loops in processFrame until a read fails or a close frame arrives. processFrame
 * joins fragments, parses each finished message and routes it by its Message field to the event
 * listener, the authentication listeners or the message listeners, all on that thread. Outgoing
 * text goes through sendFrame under a lock on the output stream, and every failure path ends in
 * close(boolean), which reports onClose.
 */
package com.lanlarex.websocket;

import com.lanlarex.websocket.events.WebSocketClientAuthenticationFailedEvent;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationListener;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationSuccessEvent;
import com.lanlarex.websocket.events.WebSocketClientErrorEvent;
import com.lanlarex.websocket.events.WebSocketClientEvent;
import com.lanlarex.websocket.events.WebSocketClientEventListener;
import com.lanlarex.websocket.events.WebSocketClientMessageListener;
import com.lanlarex.websocket.events.WebSocketClientMessageReceivedEvent;
import com.lanlarex.websocket.messages.JniorMessage;
import com.lanlarex.websocket.messages.Login;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.JSONObject;

public class WebSocketClient implements Runnable {

    private final String _host;
    private final int _port;
    private final boolean _secure;
    /**
     * Collects the payload bytes of the current message across fragments; a text frame clears it,
     * and only processFrame uses it, on the reading thread.
     */
    private final ByteArrayOutputStream _messageBytes = new ByteArrayOutputStream();
    private Socket _client;
    private Thread _thread;
    private InputStream _inputStream;
    private DataInputStream _dataInputStream;
    private OutputStream _outputStream;
    /**
     * Volatile because run and close write it while disconnect and isConnected may read it from
     * other threads.
     */
    private volatile boolean _connected = false;
    /**
     * Becomes true only through the public close(); every internal failure path passes false.
     */
    private boolean _gracefulClose;
    /**
     * Reused for every payload chunk on the reading thread.
     */
    private final byte[] _readBuffer = new byte[4096];
    /**
     * Grows to fit the largest frame sent so far and is only touched while the output-stream lock
     * is held.
     */
    private byte[] _writeBuffer = new byte[4096];
    private WebSocketClientEventListener _listener;
    /**
     * A copy-on-write list lets dispatch iterate a snapshot without locking while listeners are
     * added from any thread.
     */
    private final CopyOnWriteArrayList<WebSocketClientAuthenticationListener> _authenticationListeners = new CopyOnWriteArrayList<WebSocketClientAuthenticationListener>();
    /**
     * Guarded by its own monitor, which is also held during dispatch, so add and remove from other
     * threads wait until dispatch ends.
     */
    private final ArrayList<WebSocketClientMessageListener> _messageListeners = new ArrayList<WebSocketClientMessageListener>();
    private Login _login;
    private JSONObject _monitorPacketJson;

    /**
     * Only stores the target; nothing connects until open is called.
     */
    public WebSocketClient(String host, int port, boolean secure) {
        System.out.println("WebSocketClient::()");
        _host = host;
        _port = port;
        _secure = secure;
    }

    /**
     * Returns the host exactly as it was passed, whether a name or an address.
     */
    public String getIpAddress() {
        return _host;
    }

    public boolean getGracefulClose() {
        return _gracefulClose;
    }

    public void setListener(WebSocketClientEventListener listener) {
        _listener = listener;
    }

    public void addAuthenticationListener(final WebSocketClientAuthenticationListener listener) {
        _authenticationListeners.add(listener);
    }

    public void addMessageListener(final WebSocketClientMessageListener listener) {
        synchronized (_messageListeners) {
            _messageListeners.add(listener);
        }
    }
    
    public void removeMessageListener(final WebSocketClientMessageListener listener) {
        synchronized (_messageListeners) {
            _messageListeners.remove(listener);
        }
    }

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Keeps the credentials for getLoginCredentials and sends them at once, so the connection's
     * streams must already exist.
     */
    public void login(final Login login) {
        _login = login;
        send(login);
    }

    public Login getLoginCredentials() {
        return _login;
    }

    /**
     * Starts the connection thread on the first call only; _thread is never cleared, so later
     * calls do nothing, even after a close.
     */
    public void open() {
        if (null == _thread) {
            _thread = new Thread(this);
            _thread.setName(getClass().getName() + ":" + _host);
            _thread.start();
        }
    }

    @Override
    public void run() {

        try {

            System.out.println(String.format("create new websocket %s:%d", _host, _port));
            _client = new Socket(_host, _port);

            if (_secure) {

                final SocketFactory basicSocketFactory = SocketFactory.getDefault();
                final Socket s = basicSocketFactory.createSocket(_host, _port);

                SSLContext context = SSLContext.getInstance("TLS");
                TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509ExtendedTrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                        }
                    }
                };

                context.init(null, trustAllCerts, null);

                final SSLSocketFactory tlsSocketFactory = context.getSocketFactory();

                final boolean autoClose = true;
                // With autoClose set, closing the TLS socket also closes the plain socket it
                // wraps.
                final SSLSocket secureSocket = (SSLSocket) tlsSocketFactory.createSocket(s, _host, _port, autoClose);

                _client = secureSocket;
            } 

            // The streams come from whichever socket ends up in _client, which is the TLS one when
            // secure.
            createStreams();

            String getRequest
                        = "GET / HTTP/1.1\r\n"
                        + "Upgrade: WebSocket\r\n"
                        + "Connection: Upgrade\r\n"
                        + "Sec-WebSocket-Version: 13\r\n"
                        + "Sec-WebSocket-Key: ZTUxNjYwYTYtOTk1OS00Mw==\r\n"
                        + "Host: " + _host + "\r\n"
                        + "Origin: ws://" + _host + "\r\n"
                        + "\r\n";

            byte[] getRequestBytes = getRequest.getBytes();
            _outputStream.write(getRequestBytes);
            _outputStream.flush();

            // Raised before the reply arrives, so disconnect can already close the socket while
            // the handshake is still being read.
            _connected = true;
            _gracefulClose = false;

            //-- the upgrade reply is read up to its blank line, so frames that follow it stay unread
            final ByteArrayOutputStream upgradeResponse = new ByteArrayOutputStream();
            // ISO-8859-1 maps each byte to one character, so the CRLF test sees the raw bytes; the
            // buffer is decoded again after every byte.
            while (!upgradeResponse.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                final int b = _inputStream.read();
                if (b < 0) {
                    throw new IOException("connection closed");
                }
                upgradeResponse.write(b);
            }
            System.out.println(upgradeResponse);
            // Only a status line starting with HTTP/1.1 101 is accepted; anything else becomes an
            // IOException, handled below like a broken connection.
            if (!upgradeResponse.toString(StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 101")) {
                throw new IOException("upgrade refused");
            }

        } catch (ConnectException ex) {
            // A refused connection never created streams, so onError is reported without calling
            // close and without onClose.
            ex.printStackTrace();
            if (null != _listener) {
                _listener.onError(new WebSocketClientErrorEvent(this, ex));
            }
            return;
        } catch (IOException ex) {
            // Any other I/O failure during setup reports onError and then close(false), which
            // fires onClose as well.
            if (null != _listener) {
                _listener.onError(new WebSocketClientErrorEvent(this, ex));
            }
            close(false);
            return;
        } catch (KeyManagementException ex) {
            Logger.getLogger(WebSocketClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(WebSocketClient.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Reached only when setup threw no I/O exception.
        if (null != _listener) {
            _listener.onOpen(new WebSocketClientEvent(this));
        }

        //-- send an empty jnior message
        send(JniorMessage.Empty);

        try {

            // The loop has no exit condition; it ends only when processFrame throws, for a close
            // frame, end of stream or a socket closed by close or disconnect.
            while (true) {
                processFrame();
            }

        } catch (IOException ex) {

            ex.printStackTrace();

            if (null != _listener && _connected) {
                _listener.onError(new WebSocketClientErrorEvent(this, ex));
            }

            //-- after close() the read fails too, and that close has already been reported
            if (_connected) {
                close(false);
            }
        }
    }

    /**
     * Closes only the socket and leaves _connected true, so the reader's failed read is reported
     * through onError and then close(false), never as graceful.
     */
    public void disconnect() {
        if (_connected) {
            try {
                _client.close();
            } catch (IOException ex) {
                Logger.getLogger(WebSocketClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Stream failures turn into an unchecked RuntimeException rather than an IOException.
     */
    private void createStreams() {
        try {
            _inputStream = _client.getInputStream();
            _dataInputStream = new DataInputStream(_inputStream);
            _outputStream = _client.getOutputStream();
        } catch (IOException ex) {
            throw new RuntimeException("unable to create streams", ex);
        }
    }

    private void processFrame() throws IOException {

        // readByte returns a signed value, but the shift and mask still isolate the FIN bit: 0x81
        // reads as -127, and (-127 >> 7) & 1 is 1.
        final int byte1 = _dataInputStream.readByte();

        final boolean fin = 1 == ((byte1 >> 7) & 1);

        // The low four bits are the opcode, so 0x81 gives 1, a text frame.
        final int opCode = byte1 & 0xf;

        // A text frame starts a new message, a close frame ends the read loop and a ping is
        // consumed whole by sendPong; any other opcode, continuation 0 included, falls through and
        // appends to the current message.
        switch (opCode) {
            case 0x01:
                _messageBytes.reset();
                break;

            case 0x08:
                throw new IOException("connection closed");

            case 0x09:
                sendPong();
                return;
        }

        // The mask bit is dropped with & 0x7F, and payload bytes are used as received.
        final int byte2 = _dataInputStream.readByte();

        long len = byte2 & 0x7F;

        // A 7-bit length of 126 means a 16-bit length follows (0 to 65535), and 127 a 64-bit one;
        // for example 0x7E 0x01 0x2C gives 300.
        if (len == 126) {
            len = _dataInputStream.readUnsignedShort();
        } else if (len == 127) {
            len = _dataInputStream.readLong();
        }

        // A 64-bit length that reads as negative, or one too large for an int-sized array, ends
        // the connection with an IOException.
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("invalid frame length: " + len);
        }

        // The initial capacity is capped at the 4096-byte read buffer, so a large declared length
        // is not preallocated; a read may return fewer bytes than asked, hence the loop.
        final ByteArrayOutputStream payload = new ByteArrayOutputStream((int) Math.min(len, _readBuffer.length));
        long remaining = len;
        while (remaining > 0) {
            final int count = _dataInputStream.read(_readBuffer, 0, (int) Math.min(remaining, _readBuffer.length));
            if (count < 0) {
                throw new IOException("connection closed");
            }
            payload.write(_readBuffer, 0, count);
            remaining -= count;
        }

        final byte[] readBuffer = payload.toByteArray();

        //-- the fragments are joined as bytes, so a character split between two stays whole
        _messageBytes.write(readBuffer, 0, readBuffer.length);

        //-- once the final fragment has arrived, parse and dispatch the message
        if (fin) {

            final String message = new String(_messageBytes.toByteArray(), StandardCharsets.UTF_8);

            try {

                // Text that is not a JSON object, or a missing Message or Nonce field, throws here
                // and is caught below, so the message is printed and dropped while the read loop
                // continues.
                final JSONObject json = new JSONObject(message);
                final String jsonMessage = json.getString("Message");

                // Message values match case-insensitively; Monitor goes only to the single event
                // listener and is also kept in _monitorPacketJson.
                if ("Monitor".equalsIgnoreCase(jsonMessage)) {

                    _monitorPacketJson = json;

                    if (null != _listener) {
                        _listener.onMonitorUpdate(new WebSocketClientMessageReceivedEvent(this, json));
                    }

                } else if ("Error".equalsIgnoreCase(jsonMessage)) {

                    final String nonce = json.getString("Nonce");

                    // Each authentication listener gets its own event carrying the Nonce of the
                    // Error message.
                    for (final WebSocketClientAuthenticationListener authenticationListener : _authenticationListeners) {
                        final WebSocketClientAuthenticationFailedEvent event = new WebSocketClientAuthenticationFailedEvent(this, nonce);
                        authenticationListener.onAuthenticationFailed(event);
                    }

                } else if ("Authenticated".equalsIgnoreCase(jsonMessage)) {

                    for (final WebSocketClientAuthenticationListener authenticationListener : _authenticationListeners) {
                        final WebSocketClientAuthenticationSuccessEvent event = new WebSocketClientAuthenticationSuccessEvent(this);
                        authenticationListener.onAuthenticationSuccess(event);
                    }

                } else {

                    synchronized (_messageListeners) {

                        for (final WebSocketClientMessageListener messageListener : _messageListeners) {
                            messageListener.onMessage(new WebSocketClientMessageReceivedEvent(this, json));
                        }
                    }
                }

            } catch (Exception ex) {
                // Exceptions from listeners also land here, so one failing listener stops the rest
                // of that dispatch but not the connection.
                System.err.println("message: " + message);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the rest of a ping frame (its length byte and payload) and answers with a pong frame
     * carrying the same payload.
     */
    private void sendPong() throws IOException {
        // Control frames carry at most 125 payload bytes, so the 7-bit length needs no extended
        // form; & 0x7F strips the mask bit.
        final byte[] payload = new byte[_dataInputStream.readByte() & 0x7F];
        _dataInputStream.readFully(payload);
        // 0x8A is FIN plus opcode 0xA, a pong.
        sendFrame(0x8A, payload);
    }

    public void send(final JSONObject jsonMessage) {
        send(jsonMessage.toString());
    }

    public void send(final String message) {
        // 129 is 0x81: FIN set with opcode 1, one complete text frame whose text is encoded as
        // UTF-8.
        sendFrame(129, message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes one masked frame: the first byte (FIN and opcode), the length and the payload.
     */
    private void sendFrame(final int firstByte, final byte[] messageBytes) {

        // Locking the output stream keeps frames from different threads whole; _outputStream must
        // already be set, so sending works only once run has created the streams.
        synchronized (_outputStream) {

            try {

                final int length = messageBytes.length;

                //-- room for the longest header: 2 bytes, an 8-byte length and a 4-byte mask
                if (_writeBuffer.length < length + 14) {
                    _writeBuffer = new byte[length + 14];
                }

                int pos = 0;

                _writeBuffer[pos++] = (byte) firstByte;

                // Lengths up to 125 fit in the second byte; 300 becomes 126, 0x01, 0x2C; 70000
                // becomes 127 followed by eight big-endian bytes.
                if (length <= 125) {
                    _writeBuffer[pos++] = (byte) length;

                } else if (length < 65536) {
                    _writeBuffer[pos++] = (byte) 126;
                    _writeBuffer[pos++] = (byte) ((length >> 8) & 255);
                    _writeBuffer[pos++] = (byte) (length & 255);
                } else {
                    _writeBuffer[pos++] = (byte) 127;
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        _writeBuffer[pos++] = (byte) (((long) length >> shift) & 255);
                    }
                }

                // Byte 1 holds the length marker in every branch, so OR-ing 128 sets the mask bit:
                // a 5-byte payload gives 0x85.
                _writeBuffer[1] |= (byte) 128;

                byte[] maskingBuffer = new byte[4];

                for (int j = 0; j < 4; j++) {
                    maskingBuffer[j] = (byte) new Random().nextInt(255);
                }

                // The four mask bytes follow the length, then each payload byte i is XOR-ed with
                // mask byte i % 4.
                System.arraycopy(maskingBuffer, 0, _writeBuffer, pos, 4);
                pos += 4;

                for (int i = 0; i < length; ++i) {

                    try {
                        _writeBuffer[i + pos] = (byte) (messageBytes[i] ^ maskingBuffer[i % 4]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // length + pos covers header, mask and payload; for a 5-byte payload pos is 6, so
                // 11 bytes are written.
                _outputStream.write(_writeBuffer, 0, length + pos);
                _outputStream.flush();

            } catch (Exception ex) {
                // A failed write closes the connection as not graceful, which also fires onClose.
                ex.printStackTrace();
                close(false);
            }
        }
    }

    /**
     * The only path that marks a close as graceful.
     */
    public void close() {
        close(true);
    }

    /**
     * onClose fires from finally, so it is reported even when closing a stream throws, and every
     * call reports it again.
     */
    private void close(final boolean graceful) {

        try {

            _gracefulClose = graceful;

            // Cleared before the closes below, so the reader treats the failure they cause as
            // expected.
            _connected = false;

            if (null != _inputStream) {
                _inputStream.close();
            }

            if (null != _outputStream) {
                _outputStream.close();
            }

            if (null != _client) {
                _client.close();
            }

        } catch (IOException ex) {
            Logger.getLogger(WebSocketClient.class.getName()).log(Level.SEVERE, null, ex);
        } finally {

            if (null != _listener) {
                _listener.onClose(new WebSocketClientEvent(this));
            }
        }
    }
}

/*
 * Console transport over a WebSocketClient. connect() registers this object for socket, message
 * and login events and opens the client; once the socket login succeeds, a ConsoleSession is
 * created and opened on the same client. That session answers the console's own login prompts,
 * while this class forwards every console stdout message to its connection listeners as bytes.
 * Socket open, close and error events become the established, closed and failed notifications, and
 * a rejected socket login shows a login dialog and retries with what is entered.
 */
package com.lanlarex.jniorconsoleapplication.connections;

import com.lanlarex.janoslib.net.BytesReceivedEvent;
import com.lanlarex.jniorconsoleapplication.LoginDialog2;
import com.lanlarex.jniorconsoleapplication.RollingLog;
import com.lanlarex.websocket.ConsoleSession;
import com.lanlarex.websocket.WebSocketClient;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationFailedEvent;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationListener;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationSuccessEvent;
import com.lanlarex.websocket.events.ConsoleSessionEvent;
import com.lanlarex.websocket.events.ConsoleSessionPromptListener;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationFailedEvent;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationListener;
import com.lanlarex.websocket.events.WebSocketClientAuthenticationSuccessEvent;
import com.lanlarex.websocket.events.WebSocketClientErrorEvent;
import com.lanlarex.websocket.events.WebSocketClientEvent;
import com.lanlarex.websocket.events.WebSocketClientEventListener;
import com.lanlarex.websocket.events.WebSocketClientMessageListener;
import com.lanlarex.websocket.events.WebSocketClientMessageReceivedEvent;
import com.lanlarex.websocket.messages.Login;

import java.util.EventObject;

import org.json.JSONObject;

public class WebSocketConnection extends ConsoleConnection implements WebSocketClientEventListener, WebSocketClientMessageListener, WebSocketClientAuthenticationListener {

    private final WebSocketClient _webSocketClient;

    /**
     * Monitors notified when the socket login and the console login succeed, each paired with a
     * flag set under it; being static, they are shared by all instances.
     */
    private static final Object AUTHENTICATED_WAIT_OBJECT = new Object();
    private static final Object CONSOLE_AUTHENTICATED_WAIT_OBJECT = new Object();

    /**
     * Assigned in the socket-login callback; volatile so that send() called on another thread sees
     * the session once it is set.
     */
    private volatile ConsoleSession _consoleSession;
    private boolean _authenticated;
    private boolean _consoleAuthenticated;
    /**
     * True only between onOpen and the next connect() or close(); it decides whether an error
     * counts as a failed connection.
     */
    private boolean _connected;

    public WebSocketConnection(String host, int port, boolean secure) {
        _connected = false;
        RollingLog.getLogger(String.format("WebSocketConnection_%s_%s", host, ""));
        _webSocketClient = new WebSocketClient(host, port, secure);
    }

    @Override
    public void onOpen(WebSocketClientEvent event) {
        _connected = true;
        _connectionListenerNotifier.notifyConnectionEstablished(new EventObject(this));
    }

    @Override
    public void onClose(WebSocketClientEvent event) {
        // The client closes a socket that failed before opening after its onError; reporting that
        // as closed too would have the window retry twice for one failure. A close asked for by
        // the caller is always reported.
        if (_connected || _webSocketClient.getGracefulClose()) {
            _connectionListenerNotifier.notifyConnectionClosed(new EventObject(this));
        }
    }

    @Override
    public void onError(WebSocketClientErrorEvent event) {
        // An error after the socket opened is not reported here; only one that stops the opening
        // becomes a failed connection.
        if (!_connected) {
            _connectionListenerNotifier.notifyConnectionFailed(new EventObject(this));
        }
    }

    @Override
    public void onMonitorUpdate(WebSocketClientMessageReceivedEvent event) {
    }

    @Override
    public void onMessage(WebSocketClientMessageReceivedEvent event) {

        JSONObject jsonMessage = event.getJsonMessage();
        // Both this listener and the ConsoleSession receive every message from the client. Here
        // only stdout text is passed on, so the console's login and password prompts also reach
        // the listeners.
        String message = jsonMessage.getString("Message");
        String data;

        if ("console stdout".equalsIgnoreCase(message)) {
            data = jsonMessage.getString("Data");
            // String.getBytes() encodes with the platform default charset.
            byte[] bytes = data.getBytes();
            _connectionListenerNotifier.notifyBytesReceived(
                    new BytesReceivedEvent(this, bytes, 0, bytes.length)
            );
        }

    }

    @Override
    public void onAuthenticationSuccess(WebSocketClientAuthenticationSuccessEvent event) {
        // The flag is set and notified under the same monitor, so a waiter that checks
        // _authenticated cannot miss the wake-up.
        synchronized (AUTHENTICATED_WAIT_OBJECT) {
            _authenticated = true;
            AUTHENTICATED_WAIT_OBJECT.notifyAll();
        }

        // The console session exists only after socket login succeeds; send() drops text until
        // this has run.
        _consoleSession = new ConsoleSession(_webSocketClient);
        // ConsoleSession reports console login success on the first prompt seen after it has
        // answered the login and password prompts.
        _consoleSession.addAuthenticationListener(new ConsoleSessionAuthenticationListener() {
            @Override
            public void onAuthenticationSuccess(ConsoleSessionAuthenticationSuccessEvent event) {
                System.out.println("Console Session authenticated");
                synchronized (CONSOLE_AUTHENTICATED_WAIT_OBJECT) {
                    _consoleAuthenticated = true;
                    CONSOLE_AUTHENTICATED_WAIT_OBJECT.notifyAll();
                }
            }

            @Override
            public void onAuthenticationFailed(ConsoleSessionAuthenticationFailedEvent event) {
                System.out.println("Console Session authentication failed");
            }
        });

        _consoleSession.addPromptListener(new ConsoleSessionPromptListener() {
            @Override
            public void onPrompt(ConsoleSessionEvent event) {
                System.out.println("Console Session prompt received");
            }
        });

        // Sends the console open request; the console's login prompts then arrive as stdout and
        // are answered by the session.
        _consoleSession.open();
    }

    @Override
    public void onAuthenticationFailed(WebSocketClientAuthenticationFailedEvent event) {
        // A dialog result of 1 sends a new login on the same client, using the nonce from the
        // failed event; any other result sends nothing.
        WebSocketClient client = event.getClient();

        LoginDialog2 loginDialog = new LoginDialog2(true);
        loginDialog.centerParent();
        loginDialog.setVisible(true);
        if (loginDialog.getResult() == 1) {
            client.login(new Login(loginDialog.getUsername(), loginDialog.getPassword(), event.getNonce()));
        }

    }

    @Override
    public void connect() throws Exception {
        // Reset so that an error before this new socket opens is reported as a failure.
        _connected = false;
        System.out.println("WebSocketCOnnection::connect()");
        // Listeners are attached before open() so that no event of the opening is missed.
        _webSocketClient.setListener(this);
        _webSocketClient.addAuthenticationListener(this);
        _webSocketClient.addMessageListener(this);
        _webSocketClient.open();
    }

    @Override
    public void close() {
        // Cleared before closing, so onClose reports this close only through the graceful-close
        // check.
        _connected = false;
        _webSocketClient.close();
    }

    @Override
    public String getConnectionInfo() {
        return _webSocketClient.getIpAddress();
    }

    /**
     * Text typed before the socket login has made the console session is dropped.
     */
    @Override
    public void send(String data) {
        if (null != _consoleSession) {
            _consoleSession.send(data);
        }
    }

}

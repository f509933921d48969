/*
 * Runs an interactive console over a WebSocketClient by sending open, stdin and close messages and
 * reading console stdout from the client's message events. Stdout is screened in order: login and
 * password prompts are answered with the client's stored credentials, and a login-failed text goes
 * to the authentication listeners. All other text is buffered until the buffer ends in a shell
 * prompt. A prompt records the hostname, marks the session logged in the first time, wakes a
 * pending exec() and notifies the prompt listeners, so exec() can return a command's output.
 */
package com.lanlarex.websocket;

import com.lanlarex.websocket.events.ConsoleSessionAuthenticationFailedEvent;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationListener;
import com.lanlarex.websocket.events.ConsoleSessionAuthenticationSuccessEvent;
import com.lanlarex.websocket.events.ConsoleSessionPromptListener;
import com.lanlarex.websocket.events.WebSocketClientMessageListener;
import com.lanlarex.websocket.events.WebSocketClientMessageReceivedEvent;
import com.lanlarex.websocket.messages.ConsoleClose;
import com.lanlarex.websocket.messages.ConsoleOpen;
import com.lanlarex.websocket.messages.ConsoleStdIn;
import com.lanlarex.websocket.messages.Login;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConsoleSession implements WebSocketClientMessageListener {

    /**
     * Matches a prompt at the very end of the buffer: a hostname of word characters and hyphens, a
     * space, one or more /name path parts, then "> ". For text ending in a line break followed by
     * unit-1 /temp> and a space, group 1 is unit-1.
     */
    private static final Pattern PROMPT_PATTERN = Pattern.compile("[\\r?\\n]*([\\w-]*) (\\/\\w*)+> $");
    private final WebSocketClient _webSocketClient;
    private final ArrayList<ConsoleSessionAuthenticationListener> _authenticationListeners = new ArrayList<>();
    private final ArrayList<ConsoleSessionPromptListener> _promptListeners = new ArrayList<>();
    private boolean _isOpen;
    private boolean _isLoggedIn;
    private final Object _promptLock = new Object();
    private final StringBuilder _response = new StringBuilder();
    private boolean _waitingForPrompt = false;
    private String _hostname = null;

    public ConsoleSession(WebSocketClient webSocketClient) {
        _webSocketClient = webSocketClient;
        // Registers for every client message so that it reads stdout itself, alongside any other
        // listener on the same client.
        _webSocketClient.addMessageListener(this);
    }

    public ConsoleSession addAuthenticationListener(ConsoleSessionAuthenticationListener listener) {
        _authenticationListeners.add(listener);
        return this;
    }

    public ConsoleSession addPromptListener(ConsoleSessionPromptListener listener) {
        _promptListeners.add(listener);
        return this;
    }

    public String getHostname() {
        return _hostname;
    }

    @Override
    public void onMessage(WebSocketClientMessageReceivedEvent event) {
        try {
            JSONObject jsonMessage = event.getJsonMessage();

            if (null != jsonMessage && !"".equals(jsonMessage)) {
                String message = jsonMessage.getString("Message");
                if ("Console Response".equalsIgnoreCase(message)) {
                    String status = jsonMessage.getString("Status");
                    if ("Established".equalsIgnoreCase(status)) {
                    } else if ("Closed".equalsIgnoreCase(status)) {
                    }
                } else if ("Console Stdout".equalsIgnoreCase(message)) {
                    String data = jsonMessage.getString("Data");
                    // These checks run in this order on each stdout chunk, and a chunk that
                    // matches any of the three is never added to the prompt buffer.
                    if (data.contains(" login: ")) {
                        Login login = _webSocketClient.getLoginCredentials();
                        // Replies go through send(), which opens the console first if it is not
                        // open yet.
                        send(login.getUsername() + "\n");
                    } else if (data.contains(" password: ")) {
                        Login login = _webSocketClient.getLoginCredentials();
                        send(login.getPassword() + "\n");
                    } else if (data.contains("login failed")) {
                        for (ConsoleSessionAuthenticationListener authenticationListener : _authenticationListeners) {
                            ConsoleSessionAuthenticationFailedEvent authenticationFailedEvent = new ConsoleSessionAuthenticationFailedEvent(this);
                            authenticationListener.onAuthenticationFailed(authenticationFailedEvent);
                        }
                    } else {
                        // exec() reads the buffer and the flag under the same lock.
                        synchronized (_promptLock) {
                            _response.append(data);
                            // The whole accumulated buffer is matched, because output and prompt
                            // can arrive in separate chunks. Outside exec() nothing here clears
                            // the buffer, so it keeps growing.
                            Matcher matcher = PROMPT_PATTERN.matcher(_response.toString());
                            if (matcher.find()) {
                                _hostname = matcher.group(1);
                                System.out.println("Hostname: " + _hostname);

                                // _isLoggedIn limits authentication success to the first prompt
                                // this session sees.
                                if (!_isLoggedIn) {
                                    _isLoggedIn = true;
                                    for (ConsoleSessionAuthenticationListener authenticationListener : _authenticationListeners) {
                                        ConsoleSessionAuthenticationSuccessEvent authenticationSuccessEvent = new ConsoleSessionAuthenticationSuccessEvent(this);
                                        authenticationListener.onAuthenticationSuccess(authenticationSuccessEvent);
                                    }
                                }

                                if (_waitingForPrompt) {
                                    System.out.println("response: " + _response);
                                    int start = matcher.start();
                                    // Cuts the prompt off so that exec() returns only the output.
                                    // For the buffer ok, a line break, then unit-1 /temp> and a
                                    // space, the match starts at the line break because leading
                                    // line breaks belong to the pattern, so exec() gets ok.
                                    _response.setLength(start);
                                    // Wakes exec(), which gets the lock back only after this
                                    // handler leaves the synchronized block.
                                    _promptLock.notifyAll();
                                }

                                // Prompt listeners run on a new thread for each prompt, so they
                                // run outside _promptLock and do not hold up message handling.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (ConsoleSessionPromptListener promptListener : _promptListeners) {
                                            ConsoleSessionAuthenticationFailedEvent promptEvent = new ConsoleSessionAuthenticationFailedEvent(ConsoleSession.this);
                                            promptListener.onPrompt(promptEvent);
                                        }
                                    }
                                }).start();
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void open() {
        System.out.println("ConsoleSession.Open: " + _isOpen);
        // The check and the flag share this object's monitor, so concurrent callers send at most
        // one open request; close() leaves _isOpen set, so no later open request is sent.
        synchronized (this) {
            if (!_isOpen) {
                System.out.println("Open Console");
                ConsoleOpen consoleOpen = new ConsoleOpen();
                _webSocketClient.send(consoleOpen);
                _isOpen = true;
            }
        }
    }

    public void close() {
        if (_isOpen) {
            _webSocketClient.send(new ConsoleClose());
        }
    }

    public void send(String data) {
        if (!_isOpen) {
            open();
        }
        _webSocketClient.send(new ConsoleStdIn(data));
    }

    public String exec(String data) {
        // Default of 120000, to which exec adds 30000, so the wait lasts up to 150000 ms.
        return exec(data, 120000);
    }

    public String exec(String data, int timeout) {
        synchronized (_promptLock) {
            // Flag, buffer reset and send all happen while _promptLock is held, so the prompt
            // cannot be handled before exec() waits; wait() releases the lock for onMessage.
            _waitingForPrompt = true;
            _response.setLength(0);
            send(data);
            try {
                // Returns on the prompt's notify or when the time runs out; after a timeout,
                // whatever output has arrived is returned with no error.
                _promptLock.wait(timeout + 30000);
            } catch (InterruptedException ex) {
                // An interruption becomes an unchecked exception instead of returning partial
                // output.
                throw new RuntimeException("prompt was not found in specified time", ex);
            }
            _waitingForPrompt = false;
            return _response.toString();
        }
    }

}

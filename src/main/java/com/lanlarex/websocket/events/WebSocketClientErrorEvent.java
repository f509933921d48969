/*
 * Event pairing a WebSocketClient with the exception from a failed connect, handshake or read on
 * its connection.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.WebSocketClient;

public class WebSocketClientErrorEvent extends WebSocketClientEvent {

    private final Exception _error;

    public WebSocketClientErrorEvent(final WebSocketClient source, final Exception error) {
        super(source);
        _error = error;
    }

    public Exception getError() {
        return _error;
    }

}

/*
 * Event raised by WebSocketClient when an Error message arrives, carrying that message's Nonce
 * value alongside the client.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.WebSocketClient;

public class WebSocketClientAuthenticationFailedEvent extends WebSocketClientEvent {

    private final String _nonce;

    public WebSocketClientAuthenticationFailedEvent(final WebSocketClient source, final String nonce) {
        super(source);
        _nonce = nonce;
    }

    public String getNonce() {
        return _nonce;
    }

}

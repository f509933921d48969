/*
 * Base event for the client; getClient casts the source back, which holds because the constructor
 * accepts only a WebSocketClient.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.WebSocketClient;

import java.util.EventObject;

public class WebSocketClientEvent extends EventObject {

    public WebSocketClientEvent(final WebSocketClient source) {
        super(source);
    }

    public WebSocketClient getClient() {
        return (WebSocketClient) getSource();
    }

}

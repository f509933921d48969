/*
 * Event carrying a parsed JSON message from a WebSocketClient; for general messages the client
 * builds one event per listener, all sharing the same parsed object.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.WebSocketClient;

import org.json.JSONObject;

public class WebSocketClientMessageReceivedEvent extends WebSocketClientEvent {

    private final JSONObject _jsonMessage;

    public WebSocketClientMessageReceivedEvent(final WebSocketClient source, final JSONObject jsonMessage) {
        super(source);
        _jsonMessage = jsonMessage;
    }

    public JSONObject getJsonMessage() {
        return _jsonMessage;
    }
}

/*
 * Event raised by WebSocketClient when an Authenticated message arrives; it carries only the
 * client.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.WebSocketClient;

public class WebSocketClientAuthenticationSuccessEvent extends WebSocketClientEvent {


    public WebSocketClientAuthenticationSuccessEvent(final WebSocketClient source) {
        super(source);
    }
    
    
}

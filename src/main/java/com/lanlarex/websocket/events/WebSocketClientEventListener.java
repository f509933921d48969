/*
 * Lifecycle callbacks for one WebSocketClient, which holds a single such listener; onMonitorUpdate
 * receives each Monitor message.
 */
package com.lanlarex.websocket.events;

public interface WebSocketClientEventListener {

    void onOpen(WebSocketClientEvent event);

    void onClose(WebSocketClientEvent event);

    void onError(WebSocketClientErrorEvent event);
    
    void onMonitorUpdate(WebSocketClientMessageReceivedEvent event);
}

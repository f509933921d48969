/*
 * Session-level callbacks that take the WebSocketClient authentication and message events rather
 * than ConsoleSession events.
 */
package com.lanlarex.websocket.events;

public interface ConsoleSessionEventListener {

    void onAuthenticationSuccess(WebSocketClientAuthenticationSuccessEvent event);

    void onAuthenticationFailed(WebSocketClientAuthenticationFailedEvent event);

    void onMessage(WebSocketClientMessageReceivedEvent event);

}

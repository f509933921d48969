/*
 * Callbacks WebSocketClient invokes on its reading thread for Authenticated and Error messages
 * respectively.
 */
package com.lanlarex.websocket.events;

public interface WebSocketClientAuthenticationListener {

    void onAuthenticationSuccess(final WebSocketClientAuthenticationSuccessEvent event);

    void onAuthenticationFailed(final WebSocketClientAuthenticationFailedEvent event);
}

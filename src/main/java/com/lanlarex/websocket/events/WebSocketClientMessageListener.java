/*
 * Receives each parsed message not handled as Monitor, Error or Authenticated.
 */
package com.lanlarex.websocket.events;

public interface WebSocketClientMessageListener {

    void onMessage(final WebSocketClientMessageReceivedEvent event);

}

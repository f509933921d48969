/*
 * Callback receiving a ConsoleSessionEvent through onPrompt, with no other data.
 */
package com.lanlarex.websocket.events;

public interface ConsoleSessionPromptListener {

    void onPrompt(final ConsoleSessionEvent event);

}

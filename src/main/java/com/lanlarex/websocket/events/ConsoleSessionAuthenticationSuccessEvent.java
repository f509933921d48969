/*
 * Event naming the ConsoleSession that authenticated successfully; it adds nothing beyond
 * ConsoleSessionEvent.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.ConsoleSession;

public class ConsoleSessionAuthenticationSuccessEvent extends ConsoleSessionEvent {

    public ConsoleSessionAuthenticationSuccessEvent(final ConsoleSession source) {
        super(source);
    }

}

/*
 * Event naming the ConsoleSession whose authentication failed; it adds nothing to
 * ConsoleSessionEvent.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.ConsoleSession;

public class ConsoleSessionAuthenticationFailedEvent extends ConsoleSessionEvent {

    public ConsoleSessionAuthenticationFailedEvent(final ConsoleSession source) {
        super(source);
    }

}

/*
 * Base event for a ConsoleSession; getConsoleSession casts the source back, which holds because
 * the constructor accepts only a ConsoleSession.
 */
package com.lanlarex.websocket.events;

import com.lanlarex.websocket.ConsoleSession;

import java.util.EventObject;

public class ConsoleSessionEvent extends EventObject {

    public ConsoleSessionEvent(final ConsoleSession source) {
        super(source);
    }

    public ConsoleSession getConsoleSession() {
        return (ConsoleSession) getSource();
    }

}

/*
 * Success and failure callbacks for a ConsoleSession's authentication, each receiving its matching
 * event.
 */
package com.lanlarex.websocket.events;

public interface ConsoleSessionAuthenticationListener {

    void onAuthenticationSuccess(final ConsoleSessionAuthenticationSuccessEvent event);

    void onAuthenticationFailed(final ConsoleSessionAuthenticationFailedEvent event);
}

/*
 * Builds a message whose only field is "Message" set to "Console Open".
 */
package com.lanlarex.websocket.messages;

public class ConsoleOpen extends JniorMessage {

    public ConsoleOpen() {
        super("Console Open");
    }
    
}

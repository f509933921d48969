/*
 * Builds a message whose only field is "Message" set to "Console Close".
 */
package com.lanlarex.websocket.messages;

public class ConsoleClose extends JniorMessage {

    public ConsoleClose() {
        super("Console Close");
    }
    
}

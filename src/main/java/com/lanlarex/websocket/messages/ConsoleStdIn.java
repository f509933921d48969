/*
 * Wraps the given text as the "Data" field of a "Console Stdin" message.
 */
package com.lanlarex.websocket.messages;

public class ConsoleStdIn extends JniorMessage {
    
    public ConsoleStdIn(String data) {
        super("Console Stdin");
        super.put("Data", data);
    }
    
}

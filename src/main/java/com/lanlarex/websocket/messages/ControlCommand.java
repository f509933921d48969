/*
 * Base for control messages: it sets "Message" to "Control" and stores the command name under
 * "Command".
 */
package com.lanlarex.websocket.messages;

public class ControlCommand extends JniorMessage {

    public ControlCommand(String command) {
        super("Control");
        super.put("Command", command);
    }

}

/*
 * Builds a "Close" control command for one output channel, with an optional Duration that can be
 * chained on.
 */
package com.lanlarex.websocket.messages;

public class CloseOutput extends ControlCommand {

    public CloseOutput(int outputChannel) {
        super("Close");
        super.put("Channel", outputChannel);
    }

    public JniorMessage setPulseDuration(int duration) {
        super.put("Duration", duration);
        return this;
    }
}

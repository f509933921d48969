/*
 * Builds a "Block" control command carrying the given Mask and States integers.
 */
package com.lanlarex.websocket.messages;

public class BlockSet extends ControlCommand {

    public BlockSet(int mask, int states) {
        super("Block");
        super.put("Mask", mask);
        super.put("States", states);
    }

}

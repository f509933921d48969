/*
 * Adds optional Offset and Limit fields to a file read request; each setter returns this, so calls
 * can chain.
 */
package com.lanlarex.websocket.messages;

public class FileReadWithOffset extends FileRead {

    public FileReadWithOffset(String filename) {
        super(filename);
    }
    
    public FileReadWithOffset setOffset(int offset) {
        super.put("Offset", offset);
        return this;
    }

    public FileReadWithOffset setLimit(int limit) {
        super.put("Limit", limit);
        return this;
    }
    
}

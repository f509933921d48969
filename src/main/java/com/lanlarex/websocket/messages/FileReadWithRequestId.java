/*
 * Adds a random RequestID to a file read request and keeps it for the getter.
 */
package com.lanlarex.websocket.messages;

import java.util.Random;

public class FileReadWithRequestId extends FileRead {
    
    /**
     * The mask widens the int to a non-negative long, so -1 becomes 4294967295.
     */
    private final long _requestId = new Random().nextInt() & 0xFFFFFFFFl;
    
    public FileReadWithRequestId(String filename) {
        super(filename);
        super.put("RequestID", _requestId);
    }
    
    public long getRequestId() {
        return _requestId;
    }

}

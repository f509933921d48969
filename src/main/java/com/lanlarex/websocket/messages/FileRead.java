/*
 * Builds a "File Read" request that names a file and carries a random hash inside a nested Meta
 * object, keeping both values in fields for the getters.
 */
package com.lanlarex.websocket.messages;

import java.util.Random;

import org.json.JSONObject;

public class FileRead extends JniorMessage {
    
    private final String _filename;
    /**
     * Drawn once per instance in the range 0 to 32766, after super returns but before the
     * constructor body puts it into Meta.
     */
    private final int _hash = new Random().nextInt(Short.MAX_VALUE);
    
    public FileRead(String filename) {
        super("File Read");
        
        _filename = filename;
        super.put("File", filename);
        
        JSONObject meta = new JSONObject();
        meta.put("Hash", _hash);
        super.put("Meta", meta);
    }

    public String getFilename() {
        return _filename;
    }
    
    public long getHash() {
        return _hash;
    }

}

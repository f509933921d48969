/*
 * Base JSON object for the outgoing messages; its protected constructors either set the "Message"
 * key or leave it unset.
 */
package com.lanlarex.websocket.messages;

import org.json.JSONObject;

public class JniorMessage extends JSONObject {

    /**
     * One shared instance, so any put on it is seen by every user.
     */
    public static JniorMessage Empty = new JniorMessage();

    static {
        Empty.put("Message", "");
    }
    
    //Messages are normally created through subclasses
    protected JniorMessage() {
    }
    
    protected JniorMessage( String message ) {
        put("Message", message);
    }
    
}

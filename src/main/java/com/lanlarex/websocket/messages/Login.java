/*
 * Builds a login message whose Auth-Digest field pairs the username with a hex digest of the
 * username, nonce and password, and keeps the raw credentials for the getters.
 */
package com.lanlarex.websocket.messages;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Login extends JniorMessage {

    private final String _username;
    private final String _password;

    /**
     * Uses the no-argument base constructor, so no "Message" key is set; if MD5 is unavailable,
     * the error is logged and no Auth-Digest is added.
     */
    public Login(String username, String password, String nonce) {
        _username = username;
        _password = password;

        try {
            // digest is MD5 of "username:nonce:password", sent as "username:HEX"
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so how non-ASCII credentials hash
            // depends on that charset.
            md.update((username + ":" + nonce + ":" + password).getBytes());
            byte[] digest = md.digest();
            String digestString = bytesToHex(digest);
            digestString = username + ":" + digestString;
            this.put("Auth-Digest", digestString);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getGlobal().log(Level.SEVERE, null, ex);
        }
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first: 0xAB gives v=171, 171>>>4=10
     * ('A') and 171&0x0F=11 ('B'); an empty array yields an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}

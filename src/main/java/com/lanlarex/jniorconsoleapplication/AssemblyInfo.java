/*
 * Holds the application's name, version and build stamp as static strings, and returns the version
 * and build stamp in cleaned forms.
 */
package com.lanlarex.jniorconsoleapplication;

public class AssemblyInfo {

    protected static String NAME = "INTEG JNIOR Java Console";
    protected static String VERSION = "2.0./*//*/117";
    protected static String BUILD_TIME = "build-time:12/19/23 12:48 EST";

    public AssemblyInfo() {
    }

    public static String getName() {
        return NAME;
    }

    /**
     * Copies the version one character at a time and drops every '+', '/', '*', 'd', 'a', 't' and
     * 'e', so the stored value comes out as "2.0.117".
     */
    public static String getVersion() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < AssemblyInfo.VERSION.length(); i++) {
            char c = AssemblyInfo.VERSION.charAt(i);
            if('+' != c) {
                if('/' != c) {
                    if('*' != c) {
                        if('d' != c) {
                            if('a' != c) {
                                if('t' != c) {
                                    if('e' != c) {
                                        sb.append(c);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    public static String getBuildTime() {
        // Returns everything after the first colon, so "key:value" gives "value"; with no colon,
        // indexOf gives -1 and the whole stamp is returned.
        int colonIndex = AssemblyInfo.BUILD_TIME.indexOf(":");
        String buildTime = AssemblyInfo.BUILD_TIME.substring(colonIndex+1);
        return buildTime;
    }
}

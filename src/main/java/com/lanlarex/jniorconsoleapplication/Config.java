/*
 * Keeps a most-recently-used list of hosts in a properties file, stored as one comma-separated
 * value. Each public call reloads the file into one shared Properties object before reading or
 * changing it, and each save rewrites the whole file. The public methods and the private updater
 * lock on the file object, and loadConfig locks on the Properties object instead.
 */
package com.lanlarex.jniorconsoleapplication;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Config {

    /**
     * This is a relative path, so the file is read and written in the process's current working
     * directory.
     */
    private static final File CONFIG_FILE = new File("config.properties");
    /**
     * Loading merges file entries into this object, so keys absent from the file keep whatever
     * value they already had.
     */
    private static final Properties PROPS = new Properties();

    /**
     * An IOException, such as a missing file, is printed and not rethrown, so callers go on with
     * whatever PROPS already holds.
     */
    private static void loadConfig() {
        synchronized (Config.PROPS) {
            FileReader reader = null;
            try {
                reader = new FileReader(Config.CONFIG_FILE);
                Config.PROPS.load(reader);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            finally {
                if (null != reader) {
                    try {
                        reader.close();
                    }
                    catch (IOException ex) {
                        Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Properties.store writes the comment header and a timestamp line above the entries; failures
     * are only logged.
     */
    private static void saveConfig() {
        synchronized (Config.CONFIG_FILE) {
            FileWriter writer = null;
            try {
                writer = new FileWriter(Config.CONFIG_FILE);
                Config.PROPS.store(writer, "configuration settings");
            }
            catch (IOException ex) {
                Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
            }
            finally {
                if (null != writer) {
                    try {
                        writer.close();
                    }
                    catch (IOException ex) {
                        Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    public static void setLastHostUsed(String host) {
        // Load, update and save run under one lock, so no other call here can interleave with this
        // read-modify-write.
        synchronized (Config.CONFIG_FILE) {
            if (null != host) {
                Config.loadConfig();
                Config.addLastHostUsedArray(host);
                Config.saveConfig();
            }
        }
    }

    public static ArrayList<String> getLastHostUsedArray() {
        synchronized (Config.CONFIG_FILE) {
            try {
                Config.loadConfig();
                String previouslyUsed = Config.PROPS.getProperty("previouslyused");
                // A missing key makes getProperty return null and split throw, and the catch turns
                // that into an empty list.
                String[] previouslyUsedArray = previouslyUsed.split(",");
                ArrayList<String> previouslyUsedList = new ArrayList<>();
                for (String previouslyUsedHost : previouslyUsedArray) {
                    previouslyUsedList.add(previouslyUsedHost.trim());
                }
                return previouslyUsedList;
            }
            catch (Exception ex) {
                return new ArrayList<>();
            }
        }
    }

    private static void addLastHostUsedArray(String host) {
        // Java monitors are reentrant, so this lock, taken again from setLastHostUsed, does not
        // block.
        synchronized (Config.CONFIG_FILE) {
            if (null != host) {
                loadConfig();
                String previouslyUsed = PROPS.getProperty("previouslyused");
                ArrayList<String> previouslyUsedList = new ArrayList<>();
                if (null != previouslyUsed) {
                    String[] previouslyUsedArray = previouslyUsed.split(",");
                    for (String previouslyUsedHost : previouslyUsedArray) {
                        previouslyUsedList.add(previouslyUsedHost.trim());
                    }
                }
                // ArrayList.remove(Object) drops only the first match, so the loop clears every
                // copy. Stored entries are trimmed but the host is not.
                while (previouslyUsedList.contains(host)) {
                    previouslyUsedList.remove(host);
                }
                previouslyUsedList.add(0, host);
                StringBuilder sb = new StringBuilder();
                // At most 20 entries are kept. For example, stored "x, y" with host "y" becomes
                // [y, x] and is saved as "y,x".
                for (int i = 0; (i < 20) && (i < previouslyUsedList.size()); i++) {
                    if (0 < sb.length()) {
                        sb.append(",");
                    }
                    sb.append(previouslyUsedList.get(i));
                }
                PROPS.setProperty("previouslyused", sb.toString());
            }
        }
    }
}

/*
 * Turns a throwable's stack trace into a string by printing it into one shared writer pair, with a
 * lock on that writer. As a thread group, it prints each uncaught exception of its threads to
 * standard error.
 */
package com.lanlarex.janoslib.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * OLD AND HONORED FRIEND get a good StackTrace printout.
 *
 * Made thread safe.
 */
public final class ExceptionUtils extends ThreadGroup {

    private static final StringWriter SW = new StringWriter(256);
    private static final PrintWriter PW = new PrintWriter(SW, false);

    public ExceptionUtils() {
        super("Exception Handler");
    }

    @Override
    public void uncaughtException(
            final Thread t,
            final Throwable e) {
        System.err.println(t + " caused: " + getStackTrace(e));
    }

    public static String getStackTrace(final Throwable ex) {
        synchronized (SW) {
            // Emptying the shared buffer first keeps the previous trace out of this result.
            SW.getBuffer().setLength(0);
            ex.printStackTrace(PW);
            return SW.toString();
        }
    }
}

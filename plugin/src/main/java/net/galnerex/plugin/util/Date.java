/*
 * Returns the current time as whole seconds since the Unix epoch, cast to int.
 */
package net.galnerex.plugin.util;

public class Date {
    
    public static int getUnixTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}

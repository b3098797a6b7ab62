/*
 * Holds one immutable setting, the longest session length in milliseconds, fixed when constructed.
 */
package com.lanviza.config;

public class Settings {

    private final long maxSessionLength;

    /**
     * @param maxSessionLength in milliseconds
     */
    public Settings(long maxSessionLength) {
        this.maxSessionLength = maxSessionLength;
    }

    public long getMaxSessionLength() {
        return maxSessionLength;
    }
}

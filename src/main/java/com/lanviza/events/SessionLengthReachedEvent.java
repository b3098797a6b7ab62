/*
 * Immutable event carrying a count of seconds that is set once in the constructor.
 */
package com.lanviza.events;

public class SessionLengthReachedEvent {

    private final long seconds;

    public SessionLengthReachedEvent(long seconds) {
        this.seconds = seconds;
    }

    public long getSeconds() {
        return seconds;
    }
}

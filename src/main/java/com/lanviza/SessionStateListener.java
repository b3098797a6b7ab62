package com.lanviza;

/**
 * Handed in by the host to hear of the session's state.
 */
public interface SessionStateListener {

    /**
     * The value is named seconds, while Settings keeps its limit in milliseconds.
     */
    void onSessionLengthReached(long seconds);
}

package com.lanviza.recording;

import com.lanviza.events.SessionLengthReachedEvent;

/**
 * Handed in by the host; receives the session's events.
 */
public interface EventSink {

    /**
     * There are two overloads, one for keyed events and one for the session-length event.
     */
    void addEvent(int type, String key, String value);

    void addEvent(SessionLengthReachedEvent event);
}

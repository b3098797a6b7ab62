/*
 * Checks that EventQueue holds method names until a sink is attached, then sends each distinct
 * name once and clears its pending set.
 */
package com.lanviza.session;

import com.lanviza.events.SessionLengthReachedEvent;
import com.lanviza.recording.EventSink;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventQueueTest {

    @Test
    public void attachSendsQueuedNamesOnceAndLaterOnesStraightThrough() {
        List<String> sent = new ArrayList<>();
        EventSink sink = new EventSink() {
            @Override
            public void addEvent(int type, String key, String value) {
                // Each plain event is recorded as "type key value"; session-length events are
                // ignored.
                sent.add(type + " " + key + " " + value);
            }

            @Override
            public void addEvent(SessionLengthReachedEvent event) {
            }
        };
        EventQueue queue = new EventQueue();
        queue.queueMethod("onCreate");
        queue.queueMethod("onCreate");
        queue.queueMethod("onResume");
        assertTrue(sent.isEmpty());

        queue.attach(sink);
        // The comparison uses sets, so the order in which queued names are sent is not fixed, and
        // the duplicate onCreate arrives only once.
        assertEquals(Set.of("27 method onCreate", "27 method onResume"), Set.copyOf(sent));
        assertTrue(queue.getPendingMethods().isEmpty());

        queue.queueMethod("onPause");
        queue.queueMethod("onCreate");
        queue.attach(sink);
        assertEquals(3, sent.size());
        // Only onPause is new after the first attach; onCreate, already sent, is not sent again,
        // so there are three entries with onPause last.
        assertEquals("27 method onPause", sent.get(2));
    }
}

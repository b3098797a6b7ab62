package com.lanviza.session;

import com.lanviza.recording.EventSink;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Buffers method names until a sink is attached, then forwards each name to the sink at most once.
 */
public class EventQueue {

    private final HashSet<String> pending = new HashSet<String>();
    private final HashSet<String> sent = new HashSet<String>();
    private EventSink sink;

    private void sendMethod(String method) {
        // Duplicates are dropped: a name already in sent is never forwarded again.
        if (sent.contains(method)) {
            return;
        }

        sink.addEvent(27, "method", method);
        sent.add(method);
    }

    public void attach(EventSink sink) {
        this.sink = sink;
        // The sink is assigned before draining, so a queueMethod call arriving now waits for the
        // drain and then goes straight to the sink instead of into pending.
        synchronized (pending) {
            if (pending.size() > 0) {
                for (String method : pending) {
                    sendMethod(method);
                }

                pending.clear();
            }
        }
    }

    Set<String> getPendingMethods() {
        return Collections.unmodifiableSet(pending);
    }

    void queueMethod(String method) {
        synchronized (pending) {
            if (sink == null) {
                pending.add(method);
            } else {
                sendMethod(method);
            }
        }
    }

    Set<String> getSentMethods() {
        return Collections.unmodifiableSet(sent);
    }
}

/*
 * Checks SessionTimeoutTask: once its limit passes, its listeners, its sink and onSessionTimeout
 * each hear of it once, in that order, while pause, end and reschedule keep a task quiet. The
 * listener, the sink and the overridden onSessionTimeout all write to the one list heard, so each
 * assertion checks the order across all three.
 */
package com.lanviza.session;

import com.fenvorio.driver2v.TestServer;
import com.lanviza.SessionStateListener;
import com.lanviza.config.Settings;
import com.lanviza.events.SessionLengthReachedEvent;
import com.lanviza.recording.EventSink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTaskTest {

    /**
     * A copy-on-write list, because the Timer thread appends while the test thread reads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<TimerTask> scheduled = new ArrayList<>();
    /**
     * Records every task scheduled through schedule(task, delay) before passing it on to the real
     * Timer.
     */
    private final Timer timer = new Timer() {
        @Override
        public void schedule(TimerTask task, long delay) {
            scheduled.add(task);
            super.schedule(task, delay);
        }
    };

    /**
     * The reported seconds are the limit divided by 1000 and rounded down: 1100 gives 1 and 90500
     * gives 90.
     */
    private SessionTimeoutTask task(long limit) {
        EventSink sink = new EventSink() {
            @Override
            public void addEvent(int type, String key, String value) {
            }

            @Override
            public void addEvent(SessionLengthReachedEvent event) {
                heard.add("event " + event.getSeconds());
            }
        };
        SessionStateListener listener = seconds -> heard.add("listener " + seconds);
        return new SessionTimeoutTask(sink, new Settings(limit), timer, List.of(listener)) {
            @Override
            public void onSessionTimeout() {
                heard.add("timeout");
            }
        };
    }

    @After
    public void tearDown() {
        // Cancelling stops the Timer's thread so it cannot outlive the test.
        timer.cancel();
    }

    @Test
    public void afterTheLimitListenersAndSinkHearOfItOnce() throws InterruptedException {
        SessionTimeoutTask task = task(1100);
        task.schedule();
        Thread.sleep(500);
        assertTrue(heard.isEmpty());
        TestServer.idleUntil(() -> heard.size() == 3);
        // A task that has already fired must add nothing when run again, so heard stays at three
        // entries.
        task.run();
        assertEquals(List.of("listener 1", "event 1", "timeout"), heard);
    }

    @Test
    public void pausedOrEndedTaskStaysQuietUntilResumed() {
        // A limit of 90500 keeps the timer from firing during the test, so run() is called by
        // hand.
        SessionTimeoutTask task = task(90500);
        task.pause();
        task.run();
        assertTrue(heard.isEmpty());
        task.resume();
        task.run();
        assertEquals(List.of("listener 90", "event 90", "timeout"), heard);

        SessionTimeoutTask ended = task(90500);
        // An ended task stays silent, so heard keeps its three entries.
        ended.end();
        ended.run();
        assertEquals(3, heard.size());
    }

    @Test
    public void rescheduleEndsThisTaskAndSchedulesAFreshOneThatTimesItOut() {
        SessionTimeoutTask task = task(90500);
        SessionTimeoutTask fresh = task.reschedule();
        // Exactly one task is scheduled, the fresh one returned; the old task is ended, so running
        // it adds nothing.
        assertEquals(List.of(fresh), scheduled);
        task.run();
        assertTrue(heard.isEmpty());
        fresh.run();
        assertEquals(List.of("listener 90", "event 90", "timeout"), heard);
    }
}

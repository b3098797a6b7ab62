/*
 * A one-shot TimerTask that fires after the configured maximum session length. It then notifies
 * listeners with the limit in seconds, records a length-reached event and calls the subclass hook
 * onSessionTimeout. The ended and paused flags are checked under the task's lock when it runs, so
 * a paused or ended task does nothing. reschedule() replaces this task with a new one instead of
 * reusing it, because a TimerTask can be scheduled only once.
 */
package com.lanviza.session;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.SessionStateListener;
import com.lanviza.config.Settings;
import com.lanviza.events.SessionLengthReachedEvent;
import com.lanviza.recording.EventSink;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SessionTimeoutTask extends TimerTask {

    private EventSink eventSink;
    private Settings settings;
    private List<SessionStateListener> listeners;
    private Timer timer;
    private volatile boolean ended =false;
    private volatile boolean paused = false;

    public SessionTimeoutTask(EventSink eventSink,
                              Settings settings,
                              Timer timer,
                              List<SessionStateListener> listeners) {
        this.eventSink = eventSink;
        this.settings = settings;
        this.listeners = listeners;
        this.timer = timer;
    }

    /**
     * Pausing does not delay the timer. If the task fires while paused, it returns without ending
     * and is not run again, so a later resume() does not bring the timeout back.
     */
    public final synchronized void pause() {
        paused = true;
    }

    /**
     * Ends this task and schedules a fresh one for the full length. Timeout of the new task runs
     * this task's own timeout handling.
     */
    public SessionTimeoutTask reschedule() {
        synchronized (this) {
            end();
            SessionTimeoutTask self = this;
            SessionTimeoutTask task = new SessionTimeoutTask(eventSink, settings, timer, listeners) {
                @Override
                public void onSessionTimeout() {
                    self.onSessionTimeout();
                }
            };
            // The new task gets the full length again, not what was left of this one. The length
            // is in milliseconds here and is divided by 1000 for listeners.
            timer.schedule(task, settings.getMaxSessionLength());
            return task;
        }
    }

    public final synchronized void resume() {
        paused = false;
    }

    public void schedule() {
        timer.schedule(this, settings.getMaxSessionLength());
    }

    public final synchronized void end() {
        ended = true;
    }

    public abstract void onSessionTimeout();

    @Override
    public final synchronized void run() {
        // miliseconds -> seconds
        if (ended || paused) {
            return;
        }
        // Marked ended before the callbacks run. For example, a limit of 1800000 ms is reported to
        // listeners and in the event as 1800 seconds.
        ended = true;

        Log.v(Constants.LOG_TAG, "Session is longer than limit of " + Math.floor(settings.getMaxSessionLength()) + " miliseconds");
        for (SessionStateListener listener : listeners) {
            listener.onSessionLengthReached(settings.getMaxSessionLength()/1000);
        }
        eventSink.addEvent(new SessionLengthReachedEvent(settings.getMaxSessionLength() / 1000));
        onSessionTimeout();
    }
}

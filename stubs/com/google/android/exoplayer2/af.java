// Stand-in for the video player library's player: decodes nothing. It keeps the state its callers
// read (playback state 1 idle, 2 buffering, 3 ready; play-when-ready; window and position) and calls
// the listeners back as a player would: prepare reports buffering, then ready on the next loop turn;
// a change of play-when-ready is reported at once. While ready and playing, the position runs with
// the clock. The length of the media is unknown (0), so playback never ends by itself.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

public class af {

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<y.a> listeners = new CopyOnWriteArrayList<>();
    private int state = 1;
    private boolean playWhenReady;
    private int window;
    private long position;
    private long runningSince = -1;

    af() {
    }

    /** Adds a listener. */
    public void a(y.a listener) {
        listeners.add(listener);
    }

    /** Playback state. */
    public int c() {
        return state;
    }

    /** Play when ready. */
    public boolean d() {
        return playWhenReady;
    }

    /** Sets play when ready. */
    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            position = n();
            this.playWhenReady = playWhenReady;
            restartClock();
            notifyState();
        }
    }

    /** Seeks in the current window. */
    public void a(long positionMs) {
        a(window, positionMs);
    }

    /** Seeks to a position in a window. */
    public void a(int windowIndex, long positionMs) {
        window = windowIndex;
        position = Math.max(0, positionMs);
        restartClock();
    }

    /** Prepares the media source: buffering now, ready on the next loop turn. */
    public void a(com.google.android.exoplayer2.f.j mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            window = 0;
            position = 0;
        }
        handler.removeCallbacksAndMessages(null);
        setState(2);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    setState(3);
                }
            }
        });
    }

    /** Duration: unknown, as nothing is decoded. */
    public long m() {
        return 0;
    }

    /** Current position. */
    public long n() {
        return runningSince < 0 ? position : position + SystemClock.elapsedRealtime() - runningSince;
    }

    /** Content position. */
    public long q() {
        return n();
    }

    /** Current window index. */
    public int j() {
        return window;
    }

    /** Releases the player: back to idle, no further callbacks. */
    public void h() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        position = n();
        state = 1;
        restartClock();
    }

    private void setState(int newState) {
        position = n();
        state = newState;
        restartClock();
        notifyState();
    }

    private void restartClock() {
        runningSince = (state == 3 && playWhenReady) ? SystemClock.elapsedRealtime() : -1;
    }

    private void notifyState() {
        for (y.a listener : listeners) {
            listener.a(playWhenReady, state);
        }
    }
}

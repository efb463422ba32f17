// Stand-in for the video player library's player: decodes nothing. It keeps the state its callers
// read (playback state 1 idle, 2 buffering, 3 ready; play-when-ready; window and position) and calls
// the listeners back as a player would: prepare reports buffering, then ready on the next loop turn;
// a change of play-when-ready is reported at once. While ready and playing, the position runs with
// the clock. The length of the media is unknown (0), so playback never ends by itself.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.DefaultEventListener> listeners = new CopyOnWriteArrayList<>();
    private int state = 1;
    private boolean playWhenReady;
    private int window;
    private long position;
    private long runningSince = -1;

    SimpleExoPlayer() {
    }

    public void addListener(Player.DefaultEventListener listener) {
        listeners.add(listener);
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            position = getCurrentPosition();
            this.playWhenReady = playWhenReady;
            restartClock();
            notifyState();
        }
    }

    /** Seeks in the current window. */
    public void seekTo(long positionMs) {
        seekTo(window, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        window = windowIndex;
        position = Math.max(0, positionMs);
        restartClock();
    }

    /** Prepares the media source: buffering now, ready on the next loop turn. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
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

    /** Unknown, as nothing is decoded. */
    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return runningSince < 0 ? position : position + SystemClock.elapsedRealtime() - runningSince;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public int getCurrentWindowIndex() {
        return window;
    }

    /** Back to idle, no further callbacks. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        position = getCurrentPosition();
        state = 1;
        restartClock();
    }

    private void setState(int newState) {
        position = getCurrentPosition();
        state = newState;
        restartClock();
        notifyState();
    }

    private void restartClock() {
        runningSince = (state == 3 && playWhenReady) ? SystemClock.elapsedRealtime() : -1;
    }

    private void notifyState() {
        for (Player.DefaultEventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}

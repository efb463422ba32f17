// Stand-in for the YouTube player library's support fragment (one-letter form used by
// YoutubeMediaPlayer): a plain fragment that, once its view exists, hands a player to the listener
// given to a(key, listener). The player fetches and shows nothing; it keeps the state the caller
// reads (loaded, playing or paused, position) and calls back its listeners as a player would.
// It knows no duration, so a video never reaches its end.
package com.google.android.a.a;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class d extends Fragment implements c.f {

    private c.c_2 listener;
    private Player player;

    /**
     * Initialises a player for listener. The result arrives once the fragment's view exists (at
     * once if it already does).
     */
    @Override
    public void a(String developerKey, c.c_2 listener) {
        this.listener = listener;
        if (getView() != null) {
            initialise();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialise();
    }

    @Override
    public void onDestroyView() {
        // The player lives as long as the view it plays in.
        if (player != null) {
            player.a();
            player = null;
        }
        super.onDestroyView();
    }

    private void initialise() {
        if (listener != null && player == null) {
            player = new Player();
            c.c_2 l = listener;
            listener = null;
            l.a(this, player, false);
        }
    }

    private static class Player implements c {

        private c.b playbackListener;
        private c.d stateListener;
        private c.e fullscreenListener;

        private boolean released;
        private boolean loaded;
        private boolean started;
        private boolean playing;
        private boolean playRequested;
        private boolean fullscreen;

        /** Position when playback last started or stopped. */
        private int position;
        /** Clock time when playback last started. */
        private long startedAt;

        private void check() {
            if (released) {
                throw new IllegalStateException("This player has been released");
            }
        }

        @Override
        public void a() {
            if (playing) {
                position = e();
            }
            released = true;
            playing = false;
            playRequested = false;
            playbackListener = null;
            stateListener = null;
            fullscreenListener = null;
        }

        @Override
        public void a(boolean fullscreen) {
            check();
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.a(fullscreen);
                }
            }
        }

        @Override
        public void a(String videoId, int startMillis) {
            check();
            if (playing) {
                playing = false;
                if (playbackListener != null) {
                    playbackListener.c();
                }
            }

            loaded = false;
            started = false;
            position = Math.max(0, startMillis);
            if (stateListener != null) {
                stateListener.d();
            }

            // Loading plays the video unless c() is called before it starts, e.g. from within
            // the loaded callback.
            loaded = true;
            playRequested = true;
            if (stateListener != null) {
                stateListener.a(videoId);
            }
            if (!released && playRequested) {
                start();
            }
        }

        @Override
        public void a(c.b listener) {
            check();
            playbackListener = listener;
        }

        @Override
        public void a(c.d listener) {
            check();
            stateListener = listener;
        }

        @Override
        public void a(c.e listener) {
            check();
            fullscreenListener = listener;
        }

        @Override
        public void b() {
            check();
            playRequested = true;
            if (loaded && !playing) {
                start();
            }
        }

        @Override
        public void c() {
            check();
            playRequested = false;
            if (playing) {
                position = e();
                playing = false;
                if (playbackListener != null) {
                    playbackListener.b();
                }
            }
        }

        @Override
        public boolean d() {
            check();
            return playing;
        }

        @Override
        public int e() {
            check();
            if (playing) {
                return position + (int) (SystemClock.uptimeMillis() - startedAt);
            }
            return position;
        }

        private void start() {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            if (!started) {
                started = true;
                if (stateListener != null) {
                    stateListener.f();
                }
            }
            if (playbackListener != null) {
                playbackListener.a();
            }
        }
    }
}

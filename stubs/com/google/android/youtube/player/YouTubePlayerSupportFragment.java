// Stand-in for the YouTube player library's support fragment: a plain fragment that, once its view
// exists, hands a player to the listener given to initialize(key, listener). The player fetches and shows nothing; it keeps the state the caller
// reads (loaded, playing or paused, position) and calls back its listeners as a player would.
// It knows no duration, so a video never reaches its end.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;
    private Player player;

    /**
     * Initialises a player for listener. The result arrives once the fragment's view exists (at
     * once if it already does).
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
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
            player.release();
            player = null;
        }
        super.onDestroyView();
    }

    private void initialise() {
        if (listener != null && player == null) {
            player = new Player();
            YouTubePlayer.OnInitializedListener l = listener;
            listener = null;
            l.onInitializationSuccess(this, player, false);
        }
    }

    private static class Player implements YouTubePlayer {

        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;
        private OnFullscreenListener fullscreenListener;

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
        public void release() {
            if (playing) {
                position = getCurrentTimeMillis();
            }
            released = true;
            playing = false;
            playRequested = false;
            playbackListener = null;
            stateListener = null;
            fullscreenListener = null;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            check();
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void loadVideo(String videoId, int startMillis) {
            check();
            if (playing) {
                playing = false;
                if (playbackListener != null) {
                    playbackListener.onStopped();
                }
            }

            loaded = false;
            started = false;
            position = Math.max(0, startMillis);
            if (stateListener != null) {
                stateListener.onLoading();
            }

            // Loading plays the video unless pause() is called before it starts, e.g. from within
            // the loaded callback.
            loaded = true;
            playRequested = true;
            if (stateListener != null) {
                stateListener.onLoaded(videoId);
            }
            if (!released && playRequested) {
                start();
            }
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            check();
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            check();
            stateListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            check();
            fullscreenListener = listener;
        }

        @Override
        public void play() {
            check();
            playRequested = true;
            if (loaded && !playing) {
                start();
            }
        }

        @Override
        public void pause() {
            check();
            playRequested = false;
            if (playing) {
                position = getCurrentTimeMillis();
                playing = false;
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            }
        }

        @Override
        public boolean isPlaying() {
            check();
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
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
                    stateListener.onVideoStarted();
                }
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }
    }
}

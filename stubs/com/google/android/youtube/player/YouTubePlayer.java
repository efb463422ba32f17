// Stand-in for the YouTube player library's player interface and its nested listener types. Only
// the members the caller uses are declared. The player itself is implemented by the stand-in
// YouTubePlayerSupportFragment.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Error reasons reported to PlayerStateChangeListener.onError. */
    enum ErrorReason {
        UNAUTHORIZED_OVERLAY
    }

    interface PlaybackEventListener {
        /** Playback started or resumed. */
        void onPlaying();

        void onSeekTo(int newPositionMillis);

        void onPaused();

        /** Buffering started (true) or ended (false). */
        void onBuffering(boolean isBuffering);

        void onStopped();
    }

    /** Result of Provider.initialize(key, listener). */
    interface OnInitializedListener {
        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);

        /** player is ready to use. */
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
    }

    interface PlayerStateChangeListener {
        void onError(ErrorReason errorReason);

        /** The video with the given id is loaded. */
        void onLoaded(String videoId);

        /** Loading of a video has begun. */
        void onLoading();

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    /** Something that hands out an initialised player. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /** Every later call throws IllegalStateException. */
    void release();

    /** A change is reported to the fullscreen listener. */
    void setFullscreen(boolean fullscreen);

    /** Loads the video and starts it at startMillis. */
    void loadVideo(String videoId, int startMillis);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);

    /** Plays (resumes) the loaded video. */
    void play();

    void pause();

    boolean isPlaying();

    int getCurrentTimeMillis();
}

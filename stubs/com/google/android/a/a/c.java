// Stand-in for the YouTube player library's player interface and its nested listener types
// (one-letter form used by YoutubeMediaPlayer). Only the members the caller uses are declared.
// The player itself is implemented by the stand-in fragment d.
package com.google.android.a.a;

public interface c {

    /** Error reasons reported to d.a(a). */
    enum a {
        UNAUTHORIZED_OVERLAY
    }

    /** Playback events. */
    interface b {
        /** Playback started or resumed. */
        void a();

        /** The position was moved to millis. */
        void a(int millis);

        /** Playback was paused. */
        void b();

        /** Buffering started (true) or ended (false). */
        void b(boolean buffering);

        /** Playback was stopped. */
        void c();
    }

    /** Result of f.a(key, listener). */
    interface c_2 {
        /** Initialisation failed. */
        void a(f provider, com.google.android.a.a.b errorReason);

        /** Initialisation succeeded; player is ready to use. */
        void a(f provider, c player, boolean wasRestored);
    }

    /** Player state changes. */
    interface d {
        /** The video failed. */
        void a(a errorReason);

        /** The video with the given id is loaded. */
        void a(String videoId);

        /** Loading of a video has begun. */
        void d();

        /** An advertisement started. */
        void e();

        /** The video started playing. */
        void f();

        /** The video reached its end. */
        void g();
    }

    /** Fullscreen changes. */
    interface e {
        void a(boolean fullscreen);
    }

    /** Something that hands out an initialised player. */
    interface f {
        void a(String developerKey, c_2 listener);
    }

    /** Releases the player. Every later call throws IllegalStateException. */
    void a();

    /** Sets the fullscreen state; a change is reported to the fullscreen listener. */
    void a(boolean fullscreen);

    /** Loads the video and starts it at startMillis. */
    void a(String videoId, int startMillis);

    void a(b listener);

    void a(d listener);

    void a(e listener);

    /** Plays (resumes) the loaded video. */
    void b();

    /** Pauses playback. */
    void c();

    /** True while playing. */
    boolean d();

    /** Current position in milliseconds. */
    int e();
}

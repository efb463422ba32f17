// Stand-in for the video player library's playback control view: only its visibility listener.
package com.google.android.exoplayer2.ui;

public final class PlaybackControlView {

    private PlaybackControlView() {
    }

    public interface VisibilityListener {

        void onVisibilityChange(int visibility);
    }
}

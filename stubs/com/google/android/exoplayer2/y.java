// Stand-in for the video player library's player interface: holds the event listener base class,
// whose callbacks do nothing unless overridden.
package com.google.android.exoplayer2;

public interface y {

    abstract class a {

        /** Play-when-ready or playback state changed. */
        public void a(boolean playWhenReady, int playbackState) {
        }

        /** Position discontinuity. */
        public void b(int reason) {
        }

        /** Tracks changed. */
        public void a(com.google.android.exoplayer2.f.r trackGroups, com.google.android.exoplayer2.h.g trackSelections) {
        }

        /** Player error. */
        public void a(h_2 error) {
        }
    }
}

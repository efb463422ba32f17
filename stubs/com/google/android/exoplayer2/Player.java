// Stand-in for the video player library's player interface: holds the event listener base class,
// whose callbacks do nothing unless overridden.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    abstract class DefaultEventListener {

        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        public void onPositionDiscontinuity(int reason) {
        }

        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        public void onPlayerError(ExoPlaybackException error) {
        }
    }
}

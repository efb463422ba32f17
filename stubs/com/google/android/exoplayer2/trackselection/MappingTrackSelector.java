// Stand-in for the video player library's mapping track selector: as nothing is decoded, no track
// info is mapped, so getCurrentMappedTrackInfo() returns null.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {

    public static final class MappedTrackInfo {

        private MappedTrackInfo() {
        }

        /** Renderer support for a track type: 0, no tracks. */
        public int getTrackTypeRendererSupport(int trackType) {
            return 0;
        }
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }
}

// Stand-in for the video player library's mapping track selector: as nothing is decoded, no track
// info is mapped, so a() returns null.
package com.google.android.exoplayer2.h;

public abstract class e {

    public static final class a {

        private a() {
        }

        /** Renderer support for a track type: 0, no tracks. */
        public int b(int trackType) {
            return 0;
        }
    }

    /** Current mapped track info. */
    public a a() {
        return null;
    }
}

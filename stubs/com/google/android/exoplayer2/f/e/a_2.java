// Stand-in for the video player library's SmoothStreaming chunk source: only its factory.
package com.google.android.exoplayer2.f.e;

public final class a_2 {

    private a_2() {
    }

    public static final class a {

        public a(com.google.android.exoplayer2.i.g.a dataSourceFactory) {
        }
    }
}

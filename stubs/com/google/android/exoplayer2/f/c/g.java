// Stand-in for the video player library's DASH chunk source: only its factory.
package com.google.android.exoplayer2.f.c;

public final class g {

    private g() {
    }

    public static final class a {

        public a(com.google.android.exoplayer2.i.g.a dataSourceFactory) {
        }
    }
}

// Stand-in for the video player library's codec utilities: only its decoder query exception.
package com.google.android.exoplayer2.d;

public final class d {

    private d() {
    }

    public static class b extends Exception {
    }
}

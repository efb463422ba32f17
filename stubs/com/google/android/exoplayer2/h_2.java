// Stand-in for the video player library's playback exception: a type (0 source, 1 renderer) and a
// cause. The stand-in player never raises one.
package com.google.android.exoplayer2;

public class h_2 extends Exception {

    public final int a_4;

    public h_2(int type, Exception cause) {
        super(cause);
        this.a_4 = type;
    }

    /** Source exception. */
    public Exception a() {
        return (Exception) getCause();
    }

    /** Renderer exception. */
    public Exception b() {
        return (Exception) getCause();
    }
}

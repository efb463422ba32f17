// Stand-in for the video player library's playback exception: the type (0 source, 1 renderer) and
// the cause that the caller reads. The stand-in player never raises one.
package com.google.android.exoplayer2;

public class h_2 extends Exception {

    public int a_4;

    /** Source exception. */
    public Exception a() {
        return (Exception) getCause();
    }

    /** Renderer exception. */
    public Exception b() {
        return (Exception) getCause();
    }
}

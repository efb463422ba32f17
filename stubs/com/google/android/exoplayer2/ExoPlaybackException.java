// Stand-in for the video player library's playback exception: the type (0 source, 1 renderer) and
// the cause that the caller reads. The stand-in player never raises one.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {

    public int type;

    public Exception getSourceException() {
        return (Exception) getCause();
    }

    public Exception getRendererException() {
        return (Exception) getCause();
    }
}

// Stand-in for the video player library's data source, with its factory: reads nothing.
package com.google.android.exoplayer2.i;

public interface g {

    interface a {
    }
}

// Stand-in for the video player library's HTTP data source, with its factory: fetches nothing.
package com.google.android.exoplayer2.i;

public interface r extends g {

    interface b extends g.a {
    }
}

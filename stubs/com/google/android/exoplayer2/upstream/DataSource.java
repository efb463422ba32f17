// Stand-in for the video player library's data source, with its factory: reads nothing.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}

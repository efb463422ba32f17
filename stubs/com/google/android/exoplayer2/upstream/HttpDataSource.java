// Stand-in for the video player library's HTTP data source, with its factory: fetches nothing.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
    }
}

// Stand-in for the video player library's HTTP data source factory: fetches nothing.
package com.google.android.exoplayer2.i;

public final class p implements r.b {

    public p(String userAgent, l listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
    }
}

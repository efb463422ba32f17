// Stand-in for the video player library's default data source factory: builds nothing.
package com.google.android.exoplayer2.i;

import android.content.Context;

public final class n implements g.a {

    public n(Context context, l listener, g.a baseDataSourceFactory) {
    }
}

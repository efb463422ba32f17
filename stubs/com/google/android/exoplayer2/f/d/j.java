// Stand-in for the video player library's HLS media source: loads nothing.
package com.google.android.exoplayer2.f.d;

import android.net.Uri;
import android.os.Handler;

public final class j implements com.google.android.exoplayer2.f.j {

    public j(Uri manifestUri, com.google.android.exoplayer2.i.g.a dataSourceFactory, Handler eventHandler, Object eventListener) {
    }
}

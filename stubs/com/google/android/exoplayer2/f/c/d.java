// Stand-in for the video player library's DASH media source: loads nothing.
package com.google.android.exoplayer2.f.c;

import android.net.Uri;
import android.os.Handler;

public final class d implements com.google.android.exoplayer2.f.j {

    public d(Uri manifestUri, com.google.android.exoplayer2.i.g.a manifestDataSourceFactory, g.a chunkSourceFactory, Handler eventHandler, Object eventListener) {
    }
}

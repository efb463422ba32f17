// Stand-in for the video player library's media source for plain files: loads nothing.
package com.google.android.exoplayer2.f;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.c.c_2;

public final class h implements j {

    public h(Uri uri, com.google.android.exoplayer2.i.g.a dataSourceFactory, c_2 extractorsFactory, Handler eventHandler, Object eventListener) {
    }
}

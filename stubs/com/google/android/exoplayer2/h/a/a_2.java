// Stand-in for the video player library's adaptive track selection factory.
package com.google.android.exoplayer2.h.a;

public final class a_2 {

    public a_2(com.google.android.exoplayer2.i.l bandwidthMeter) {
    }
}

// Stand-in for the video player library's default track selector: selects nothing.
package com.google.android.exoplayer2.h;

public class c extends e {

    public c(com.google.android.exoplayer2.h.a.a_2 trackSelectionFactory) {
    }
}

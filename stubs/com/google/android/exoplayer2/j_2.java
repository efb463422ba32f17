// Stand-in for the video player library's player factory: returns a stand-in player.
package com.google.android.exoplayer2;

public final class j_2 {

    private j_2() {
    }

    public static af a(g_2 renderersFactory, com.google.android.exoplayer2.h.c trackSelector) {
        return new af();
    }
}

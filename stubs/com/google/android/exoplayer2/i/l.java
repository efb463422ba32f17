// Stand-in for the video player library's bandwidth meter: measures nothing.
package com.google.android.exoplayer2.i;

public final class l {
}

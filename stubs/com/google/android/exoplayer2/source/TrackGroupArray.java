// Stand-in for the video player library's track group array.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}

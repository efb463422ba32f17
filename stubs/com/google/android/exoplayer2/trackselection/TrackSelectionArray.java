// Stand-in for the video player library's track selection array.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}

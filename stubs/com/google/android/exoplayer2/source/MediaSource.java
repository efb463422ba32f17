// Stand-in for the video player library's media source: the stand-ins load nothing.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}

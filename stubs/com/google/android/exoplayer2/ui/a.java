// Stand-in for the video player library's controller visibility listener.
package com.google.android.exoplayer2.ui;

public interface a {

    void a(int visibility);
}

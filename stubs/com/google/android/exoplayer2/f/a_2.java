// Stand-in for the video player library's behind-live-window exception.
package com.google.android.exoplayer2.f;

import java.io.IOException;

public final class a_2 extends IOException {
}

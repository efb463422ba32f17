// Stand-in for the video player library's codec renderer: only its decoder initialization exception
// (mime type, secure decoder required, decoder name), which the caller reads. The stand-in player
// never raises one.
package com.google.android.exoplayer2.d;

public abstract class b {

    public static class a extends Exception {

        public String a;
        public boolean b;
        public String c;
    }
}

// Stand-in for the video player library's codec renderer: only its decoder initialization exception
// (mime type, secure decoder required, decoder name).
package com.google.android.exoplayer2.d;

public abstract class b {

    public static class a extends Exception {

        public final String a;
        public final boolean b;
        public final String c;

        public a(String message, Throwable cause, String mimeType, boolean secureDecoderRequired, String decoderName) {
            super(message, cause);
            this.a = mimeType;
            this.b = secureDecoderRequired;
            this.c = decoderName;
        }
    }
}

// Stand-in for the video player library's codec renderer: only its decoder initialization exception
// (mime type, secure decoder required, decoder name), which the caller reads. The stand-in player
// never raises one.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {

        public String mimeType;
        public boolean secureDecoderRequired;
        public String decoderName;
    }
}

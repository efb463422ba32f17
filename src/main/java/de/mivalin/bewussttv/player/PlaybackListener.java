/*
 * Playback events that the fragment-backed players receive and turn into callback calls.
 */
package de.mivalin.bewussttv.player;

public interface PlaybackListener {
    void onStarted();
    void onSeekTo(int position);
    void onError(String message);
    void onEnded();
    void onPlaying();
    void onPaused();
    void onStopped();
}

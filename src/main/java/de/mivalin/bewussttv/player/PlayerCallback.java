/*
 * Events a player reports to its owner; the ExoPlayer and gallery players use only four of them.
 */
package de.mivalin.bewussttv.player;

public interface PlayerCallback {
    void onProgress(int position);
    void onStateChanged(boolean ready);
    void onBuffering();
    void onPrepared();
    void onError(String error);
    void onBufferingChanged(boolean buffering);
    void onCompleted(boolean repeat, int position);
    void onPaused(int position);
}

package de.mivalin.bewussttv.player;

public interface PlayerCallback {
    void onSeek(int position);
    void setPlaying(boolean playing);
    void onLoading();
    void onLoaded();
    void onError(String error);
    void onBuffering(boolean start);
    void onFinished(boolean ended, int position);
    void onPaused(int position);
}

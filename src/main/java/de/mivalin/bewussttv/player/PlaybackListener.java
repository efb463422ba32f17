package de.mivalin.bewussttv.player;

public interface PlaybackListener {
    void onStarted2();
    void onSeekTo2(int position);
    void onError(String title);
    void onEnded2();
    void onPlaying2();
    void onPaused2();
    void onStopped2();
}

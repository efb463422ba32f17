/*
 * Hosts a GalleryFragment in a container and relays its events to a PlayerCallback. It uses the
 * same pattern as the ExoPlayer wrapper, but with a gallery id and an item index in place of a URL
 * and a playback time. The constructor builds the arguments, registers this object as the
 * fragment's listener and commits a replace. Controls forward to the fragment until release()
 * clears it. Listener events become callback calls when a callback is set.
 */
package de.mivalin.bewussttv.player;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.fragment.GalleryFragment;

public class GalleryMediaPlayer implements PlaybackListener {

    /**
     * Null after release(); every control and query checks it first.
     */
    private GalleryFragment fragment;
    private PlayerCallback callback;
    /**
     * Kept so release() can remove the fragment it added.
     */
    private FragmentManager fragmentManager;

    public GalleryMediaPlayer(ActivityMain activity, PlayerCallback callback, ViewGroup container, String title, long galleryId, int index, boolean playing, boolean fullscreen) {
        this.callback = callback;
        this.fragmentManager = activity.getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putLong("gallery", galleryId);
        args.putBoolean("autoPlay", playing);
        args.putBoolean("fullscreen", fullscreen);
        // The starting item index is stored under the key "position".
        args.putInt("position", index);
        // The title is passed on unchanged, with no fallback for an empty value.
        args.putString("title", title);

        fragment = new GalleryFragment();
        fragment.setArguments(args);
        // Routes the gallery's events to the PlaybackListener methods below.
        fragment.setListener(this);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replaces any fragment in the container. The commit is scheduled and not run immediately.
        ft.replace(container.getId(), fragment);
        ft.commit();
    }

    @Override
    public void onStarted() {
        Log.d("MediaPlayerGallery", "onStarted()");
        if (callback != null) {
            callback.onStateChanged(true);
        }
    }

    @Override
    public void onSeekTo(int to) {
        // Seeks are only logged.
        Log.d("MediaPlayerGallery", "onSeekTo("+to+")");
    }

    @Override
    public void onError(String error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (fragment != null) {
            fragment.setGalleryFullscreen(fullscreen);
        }
    }

    @Override
    public void onEnded() {
        Log.d("MediaPlayerGallery", "onEnded()");
        if (callback != null) {
            // Completion is reported with repeat true and position 0, as in the ExoPlayer wrapper.
            callback.onCompleted(true, 0);
        }
    }

    @Override
    public void onPlaying() {
        Log.d("MediaPlayerGallery", "onPlaying()");
        if (callback != null) {
            callback.onStateChanged(false);
        }
    }

    @Override
    public void onPaused() {
        Log.d("MediaPlayerGallery", "onPaused()");
        if (callback != null) {
            // The reported position is an item index, e.g. pausing on the fourth item gives
            // onPaused(3).
            callback.onPaused(getPosition());
        }
    }

    @Override
    public void onStopped() {
        Log.d("MediaPlayerGallery", "onStopped()");
        if (callback != null) {
            callback.onPaused(getPosition());
        }
    }

    public void stop() {
        if (fragment != null) {
            fragment.stop();
        }
    }

    public int getPosition() {
        // Returns the current item index rather than a time. It returns 0 after release(), the
        // same value as the first item.
        return (fragment != null) ? fragment.getCurrentIndex() : 0;
    }

    public void release() {
        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commit();
            // A repeat release() finds null and does nothing.
            fragment = null;
        }
    }

    public void play() {
        if (fragment != null) {
            fragment.play();
        }
    }

    public void pause() {
        if (fragment != null) {
            fragment.pause();
        }
    }

    public boolean isPlaying() {
        return (fragment != null) && fragment.isPlaying();
    }

    public boolean isFullscreen() {
        return (fragment != null) && fragment.isGalleryFullscreen();
    }
}

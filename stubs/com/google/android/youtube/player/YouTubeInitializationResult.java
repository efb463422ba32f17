// Stand-in for the YouTube player library's initialisation result: the reasons the caller tells
// apart, whether the library offers its own dialog for a reason, and that dialog.
// Initialisation in this stand-in always succeeds, so these values are only handed out by code
// that reports a failure on purpose.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public enum YouTubeInitializationResult {
    NETWORK_ERROR,
    INTERNAL_ERROR,
    SERVICE_INVALID,
    SERVICE_MISSING,
    SERVICE_DISABLED,
    DEVELOPER_KEY_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    INVALID_APPLICATION_SIGNATURE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    SERVICE_VERSION_UPDATE_REQUIRED;

    /**
     * True when the library can offer its own dialog to fix the reason. The stand-in has no
     * service to install or update, so it never does.
     */
    public boolean isUserRecoverableError() {
        return false;
    }

    /**
     * The library's own error dialog for this reason. Cancelling it is reported to
     * cancelListener; requestCode is not used by the stand-in, which starts no activity.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle(name());
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}

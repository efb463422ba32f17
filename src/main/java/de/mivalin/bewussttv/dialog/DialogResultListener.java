/*
 * Callback that receives a dialog's request code and its bit-coded button result.
 */
package de.mivalin.bewussttv.dialog;

public interface DialogResultListener {

    void onDialogResult(int requestCode, int responseCode);
}

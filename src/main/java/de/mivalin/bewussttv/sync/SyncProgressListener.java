/*
 * Callbacks that report a starting maximum with a message resource, then progress values.
 */
package de.mivalin.bewussttv.sync;

public interface SyncProgressListener {
	@SuppressWarnings("UnusedParameters")
	void onProgress(int progress);

	@SuppressWarnings({"UnusedParameters", "SameParameterValue"})
	void onStart(int max, int messageRes);
}

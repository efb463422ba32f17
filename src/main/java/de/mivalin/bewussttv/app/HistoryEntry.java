/*
 * Records one navigation step: a page number with its argument bundle, stamped with the time from
 * AppUtils.getTimestamp() when it is built.
 */
package de.mivalin.bewussttv.app;

import android.os.Bundle;

import de.mivalin.bewussttv.ui.AppUtils;

public class HistoryEntry {
    public int page = 0;
    public Bundle args = null;
    public int timestamp = 0;

    public HistoryEntry(int page, Bundle args) {
        this.timestamp = AppUtils.getTimestamp();
        this.page = page;
        this.args = args;
    }
}

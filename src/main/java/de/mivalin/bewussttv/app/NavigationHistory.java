/*
 * Keeps a stack of HistoryEntry objects for back navigation, where the last entry is the page
 * currently shown.
 */
package de.mivalin.bewussttv.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class NavigationHistory {
    private List<HistoryEntry> entries = new ArrayList<>();

    private HistoryEntry getEntry(int pos) {
        {
            HistoryEntry entry = null;

            // A negative pos counts from the end, so -1 is the last entry and -2 the one before
            // it; a position outside the list gives null.
            if(pos < 0) pos += entries.size();
            if(pos >= 0 && pos < entries.size()) entry = entries.get(pos);

            return entry;
        }
    }

    private void addEntry(HistoryEntry entry) {
        {
            // Bundles are compared by reference below, so the same page with an equal but separate
            // Bundle is still added.
            HistoryEntry last = getEntry(-1);

            // Skip the entry if it repeats the current one
            if(last == null || last.page != entry.page || last.args != entry.args)
                entries.add(entry);
        }
    }

    private void removeLast(int pos) {
        {
            if(pos < 0) pos += entries.size();
            if(pos >= 0 && pos < entries.size()) {
                entries.remove(entries.size() - 1);
            }
        }
    }

    public void clear() {
        entries.clear();
    }

    void push(int page, Bundle args) {
        addEntry(new HistoryEntry(page, args));
    }

    HistoryEntry pop() {
        HistoryEntry ret = null;

        // The top entry is the current page, so pop returns the entry under it, which becomes the
        // new top; with one entry or none, nothing is removed and null is returned.
        if(entries.size() > 1) {
            ret = getEntry(-2);
            removeLast(-1);
        }

        return ret;
    }

    boolean canPop() {
        return entries.size() > 1;
    }
}

/*
 * Loads the content, applies the theme and restores the list position on each resume. The position
 * is read from the arguments, where saveState wrote it on pause as the first visible row and its
 * pixel offset. Subclasses supply loadContent and must call super.initViews() so that listView and
 * progressBar are set before they are used.
 */
package de.mivalin.bewussttv.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;

/**
 * Die Basisklasse für alle Fragmente mit einer <code>ListView</code> und einer <code>ProgressBar</code>
 * als Hauptelementen.
 * <p/>
 * Daneben wird auch die Zurücksetzung der Listenposition hier definiert.
 */
public abstract class ListFragment extends BaseFragment {

    protected ListView listView;
    protected ProgressBar progressBar;

    protected abstract void loadContent();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    protected void initViews() {
        listView = (ListView) rootView.findViewById(R.id.list_listview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.list_progressbar);
    }

    @Override
    protected void loadData() {
        loadContent();
        applyTheme();

        Bundle savedState = getArguments();
        if (null != savedState) {
            restorePosition(savedState.getInt("position", 0), savedState.getInt("offset", 0));
        }
    }

    protected void applyTheme() {
        AppConfig.settings.applyBackgroundStyle(rootView, "theme");
    }

    protected void restorePosition(final int position, final int offset) {
        // Positionsbestimmung findet sofort statt, Scrolling erst nach 100ms
        int delay = 100;
        // The posted setSelection restores the row; the delayed call then restores the pixel
        // offset within that row.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        });
        // ElementListFragment gets back only the row, not the pixel offset.
        if (!(this instanceof ElementListFragment)) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the first row was saved with top -30 and the padding is 8, then offset is
                    // 30 and the row is placed at -38.
                    listView.setSelectionFromTop(position, -offset - listView.getPaddingTop());
                }
            }, delay);
        }
    }

    @Override
    protected void saveState(Bundle bundle) {
        int position = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        // An empty list stores offset 0; otherwise this is how far the first visible row is
        // scrolled out at the top.
        int offset = (view == null) ? 0 : -view.getTop();
        bundle.putInt("position", position);
        bundle.putInt("offset", offset);
    }
}

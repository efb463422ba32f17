/*
 * Base for fragments that lay out their content in a LinearLayout inside the root view. On each
 * resume it loads the content, applies the background, and scrolls the root view back to the
 * vertical position that saveState stored in the arguments on pause.
 */
package de.mivalin.bewussttv.fragment;

import android.os.Bundle;
import android.widget.LinearLayout;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;

public abstract class ScrollFragment extends BaseFragment {

    protected LinearLayout contentLayout;

    protected abstract void loadContent();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scrollview;
    }

    @Override
    protected void initViews() {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_scrollview);
    }

    @Override
    protected void loadData() {
        loadContent();
        applyTheme();

        Bundle savedState = getArguments();
        if (null != savedState) {
            scrollToY(savedState.getInt("position", 0));
        }
    }

    protected void applyTheme() {
        AppConfig.settings.applyBackgroundStyle(rootView, "theme");
    }

    protected void scrollToY(final int y) {
        // Posted so the scroll is applied after the newly loaded content has been laid out.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.scrollTo(0, y);
            }
        });
    }

    @Override
    protected void saveState(Bundle bundle) {
        // Stores the root view's vertical scroll offset under "position", the key that loadData
        // reads.
        bundle.putInt("position", rootView.getScrollY());
    }
}

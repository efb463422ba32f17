package de.mivalin.bewussttv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mivalin.bewussttv.ActivityMain;

/**
 * Die Basisklasse für alle Fragmente.
 */
public abstract class BaseFragment extends android.support.v4.app.Fragment {

    protected View rootView;
    protected LayoutInflater inflater;
    protected ActivityMain activity;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void loadData();

    protected abstract void saveState(Bundle bundle);

    /**
     * rootView and activity are set before initViews, so subclasses can use them there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false, so the returned view is not added to container here.
        this.rootView = inflater.inflate(getLayoutId(), container, false);
        // The cast fails unless getActivity() returns an ActivityMain.
        this.activity = (ActivityMain) getActivity();
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every call of onResume(), so subclasses reload their data each time.
        loadData();

        if (this instanceof DialogFragment) {
            activity.manager.sideBar.lockDrawer();
            activity.manager.slider.hide();
        } else if (!(this instanceof ContentListFragment)) {
            activity.manager.sideBar.unlockDrawer();
            activity.manager.slider.show();
        }
    }

    @Override
    public void onPause() {
        // State is written before the super call, into an empty bundle for a fragment made
        // without arguments.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        saveState(getArguments());
        super.onPause();
    }
}

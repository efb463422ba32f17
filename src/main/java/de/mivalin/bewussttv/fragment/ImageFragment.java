/*
 * Loads one image, chosen by the "image" argument, into a ZoomImageView under a header that holds
 * a back button. The header appears at each resume and drops out after a delay, and a tap on the
 * image toggles it by hand.
 */
package de.mivalin.bewussttv.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.views.FullscreenFragment;
import de.mivalin.bewussttv.views.ZoomImageView;

/**
 * Shows a single image in fullscreen. Tapping the image toggles the header. Toolbar, player bar
 * and action button are hidden by onResume() and shown again by onPause().
 */
public class ImageFragment extends FullscreenFragment implements View.OnClickListener {
    private ActivityMain activity;
    private ZoomImageView zoomImageView;
    private LinearLayout headerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        activity = (ActivityMain) getActivity();
        headerLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_header);
        zoomImageView = (ZoomImageView) rootView.findViewById(R.id.imageview_zoom);
        ImageView imageViewBack = (ImageView) rootView.findViewById(R.id.imageview_back);

        zoomImageView.setOnClickListener(this);
        imageViewBack.setOnClickListener(this);

        setFullscreen(true);

        return rootView;
    }

    @Override
    protected void onFullscreenChanged(boolean isFullscreen) {

    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // Without arguments no load starts and the image view stays empty. A missing "image" key
        // passes 0.
        if (args != null) {
            long imageId = args.getLong("image", 0L);
            new ImageLoaderTask(zoomImageView, imageId, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_back:
                // The back button returns through the activity's navigation manager.
                activity.manager.navigateBack(true);
                break;

            case R.id.imageview_zoom:
                // Decides from the header's current visibility, so a tap works the same whether
                // the timed hide has already run or not.
                if (headerLayout.getVisibility() == View.VISIBLE) {
                    headerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_top));
                    headerLayout.setVisibility(View.GONE);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Uses the same exit animation as a tap and runs from the delayed post in onResume. The null
     * check skips the hide when headerLayout was never set.
     */
    private Runnable hideHeaderRunnable = new Runnable() {
        @Override
        public void run() {
            if (headerLayout != null) {
                headerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_top));
                headerLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        headerLayout.setVisibility(View.VISIBLE);
        // The header is shown each time onResume() runs and hidden again after one second.
        headerLayout.postDelayed(hideHeaderRunnable, 1000L);
        activity.manager.actionBar.hideActionBar();
        activity.manager.slider.hide();
        activity.manager.sideBar.lockDrawer();
    }

    @Override
    public void onPause() {
        // Restores the bars hidden in onResume().
        activity.manager.actionBar.showActionBar();
        activity.manager.slider.show();
        activity.manager.sideBar.unlockDrawer();
        // Removes a pending hide so it cannot run after onPause().
        headerLayout.removeCallbacks(hideHeaderRunnable);
        super.onPause();
    }
}

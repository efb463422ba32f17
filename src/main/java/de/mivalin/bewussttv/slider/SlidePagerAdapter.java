/*
 * Supplies ViewPager pages built from a list of SlideModel, inflating layoutId for each page. Type
 * 2 slides show an image through ImageLoaderTask with empty texts, and all other types show title
 * and content coloured by the app theme. Each inflated view is itself the key object, which
 * isViewFromObject matches by identity. Because getItemPosition always answers POSITION_NONE,
 * setSlides() or refresh() makes the pager drop and rebuild every page instead of keeping old
 * views.
 */
package de.mivalin.bewussttv.slider;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.theme.SlideModel;
import de.mivalin.bewussttv.theme.ThemeItem;

import java.util.ArrayList;
import java.util.List;

public final class SlidePagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private List<SlideModel> slides;
    private int layoutId;
    private View.OnClickListener clickListener;

    public SlidePagerAdapter(Context context, View.OnClickListener clickListener, int layoutId) {
        slides = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.layoutId = layoutId;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so after a data change each page is inflated again
        // from the current list.
        return POSITION_NONE;
    }

    public SlideModel getSlide(int position) {
        // Returns null for any position outside the list instead of throwing.
        return ((position >= 0) && (position < slides.size())) ? slides.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(layoutId, container, false);
        // For an out-of-range position the inflated view is still returned but is not filled or
        // added to the container.
        if (view != null && position >= 0 && position < getCount()) {
            final SlideModel slide = slides.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.slide_imageview);
            TextView textTitle = ((TextView) view.findViewById(R.id.slide_textview_title));
            TextView textContent = ((TextView) view.findViewById(R.id.slide_textview_content));
            if (clickListener != null) {
                // The tag carries the slide so the one shared listener can tell which slide was
                // clicked through getTag().
                view.setTag(slide);
                view.setOnClickListener(clickListener);
            }
            if (slide.type == 2) {
                new ImageLoaderTask(imageView, slide.image, false);
                // The texts are cleared because image slides and text slides share the same
                // layout.
                textTitle.setText("");
                textContent.setText("");
            }
            else {
                textTitle.setText(slide.title);
                textContent.setText(slide.content);
                ThemeItem theme = AppConfig.settings;
                theme.applyTextColor(textTitle, "slide");
                theme.applyTextColor(textContent, "slide");
            }
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View)view);
    }

    public void setSlides(List<SlideModel> slides) {
        // The list is stored, not copied, and must not be null because getCount() calls size();
        // later changes to it show after refresh().
        this.slides = slides;
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}

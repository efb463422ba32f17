/*
 * Sizes a frame layout to a fixed aspect ratio, read from layout attributes or set through the
 * setters. Its measure pass lets the base class measure as usual, then replaces only the layout's
 * own measured size, keeping one side from the measure spec and deriving the other from the ratio.
 */
package de.mivalin.bewussttv.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.mivalin.bewussttv.R;

public class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Width divided by height; 0 turns the sizing off.
     */
    private float ratio;
    // 1: width is fixed, 2: height is fixed
    private int fixedMode;

    public AspectRatioFrameLayout(Context context) {
        super(context);
        init();
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttributes(context, attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        readAttributes(context, attrs);
    }

    private void init() {
        ratio = 0.0f;
        fixedMode = 0;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout);
        try {
            ratio = a.getFloat(R.styleable.AspectRatioFrameLayout_ratio, 0f);
            fixedMode = a.getInt(R.styleable.AspectRatioFrameLayout_fixedMode, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // If any of these is zero, the base class's measurement stays as it is. A fixedMode other
        // than 1 or 2 passes the check but keeps both spec sizes. Example: width 300 with ratio
        // 1.5 in mode 1 gives height (int)(300 / 1.5) = 200; in mode 2 a height of 200 gives width
        // 300.
        if (height > 0 && width > 0 && ratio != 0 && fixedMode != 0) {
            switch (fixedMode) {
                case 1:
                    height = (int) (width / ratio);
                    break;
                case 2:
                    width = (int) (height * ratio);
                    break;
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Both setters request a new layout so onMeasure applies the new value, even when the value is
     * unchanged.
     */
    public void setFixed(int fixed) {
        fixedMode = fixed;
        invalidate();
        requestLayout();
    }

    public void setRatio(final float ratio) {
        this.ratio = ratio;
        invalidate();
        requestLayout();
    }
}

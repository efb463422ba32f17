/*
 * Scales a drawable to the view's width while keeping its aspect ratio, then caps the height. The
 * cap is the view's maximum height or, when limited, 90 percent of a parent's height or a size
 * from AppConfig for the current orientation, and the result is shrunk by a percentage. onMeasure
 * records the view size, applyScale builds the scaled size and image matrix from it and the
 * drawable size stored in setImageDrawable, and the measured height becomes the scaled height. The
 * setters reapply the scale or request a new layout.
 */
package de.mivalin.bewussttv.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.ui.ImageSize;

public class ResizableImageView extends AppCompatImageView {

    //--------------------------------------------------------------------------------------------//
    // Class members
    //--------------------------------------------------------------------------------------------//
    private int percent;
    // 0: left, 1: center, 2: right
    private int alignment;

    /**
     * setParentView turns limitToParent on for a non-null parent; with limitToParent set and no
     * parent, the AppConfig size is the limit.
     */
    private View parentView;
    private boolean limitToParent;

    //--------------------------------------------------------------------------------------------//
    // Geometry members
    //--------------------------------------------------------------------------------------------//
    private ImageSize drawableSize;
    private ImageSize viewSize;
    private ImageSize scaledSize;

    //--------------------------------------------------------------------------------------------//
    // Construction
    //--------------------------------------------------------------------------------------------//
    public ResizableImageView(Context context) {
        super(context);
        ensureInitialized();
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ensureInitialized();
        readAttributes(context, attrs);
    }

    //--------------------------------------------------------------------------------------------//
    // Implementation
    //--------------------------------------------------------------------------------------------//
    private void ensureInitialized() {
        // drawableSize doubles as the initialized marker. The base constructor can call
        // setImageDrawable before this class's constructor body runs; these fields have no
        // initializers, so values set then survive, and this guard keeps them from being reset.
        if (drawableSize == null) {
            alignment = 1;
            percent = 100;
            parentView = null;
            limitToParent = false;

            drawableSize = new ImageSize();
            viewSize = new ImageSize();
            scaledSize = new ImageSize();
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizableImageView);
        ensureInitialized();
        try {
            alignment = a.getInt(R.styleable.ResizableImageView_alignment, 1);
            percent = a.getInt(R.styleable.ResizableImageView_percent, 100);
        } finally {
            a.recycle();
        }
    }

    private void applyScale() {
        // With no drawable, or an empty one, there is no size to scale by or divide by.
        if (drawableSize.isEmpty(false)) return;
        setScaleType(ScaleType.MATRIX);

        // Example: view width 400 and a 200x100 drawable give 400x200. A maximum height of 150
        // turns this into 300x150, and percent 50 then gives 150x75, scale 150 / 200 = 0.75 and,
        // centered, x = (400 - 150) / 2 = 125.
        scaledSize.width = viewSize.width;
        scaledSize.height = scaledSize.width * drawableSize.height / drawableSize.width;

        int parentSize = 0;
        if (parentView != null) {
            parentSize = parentView.getHeight() * 90 / 100;
        } else {
            parentSize = AppConfig.getAvailableSize(getResources().getConfiguration().orientation);
        }

        // The maximum height wins; the parent limit is checked only when the height already fits
        // under the maximum.
        if (scaledSize.height > getMaxHeight()) {
            scaledSize.height = getMaxHeight();
            scaledSize.width = scaledSize.height * drawableSize.width / drawableSize.height;
        } else if (limitToParent && scaledSize.height > parentSize) {
            scaledSize.height = parentSize;
            scaledSize.width = scaledSize.height * drawableSize.width / drawableSize.height;
        }

        // percent applies after the caps, so 50 halves the capped size and values above 100
        // enlarge it past them.
        scaledSize.width = scaledSize.width * percent / 100;
        scaledSize.height = scaledSize.height * percent / 100;

        Matrix matrix = getImageMatrix();
        matrix.reset();

        float scale = (float) scaledSize.width / (float) drawableSize.width;
        float x;
        if (alignment == 0) {
            x = 0;
        } else if (alignment == 2) {
            x = viewSize.width - scaledSize.width;
        } else {
            x = (viewSize.width - scaledSize.width) / 2;
        }
        // The image is always top-aligned.
        float y = 0;

        matrix.setScale(scale, scale);
        matrix.postTranslate(x, y);
        setImageMatrix(matrix);
    }

    public void setParentView(View view) {
        ensureInitialized();
        if (parentView != view) {
            parentView = view;
            setLimitToParent(view != null);
        }
    }

    public void setLimitToParent(boolean value) {
        ensureInitialized();
        if (limitToParent != value) {
            limitToParent = value;
            invalidate();
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewSize.set(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        if (!drawableSize.isEmpty(false) && !viewSize.isEmpty(true)) {
            applyScale();

            // In both branches the measured width stays the spec width and the height becomes the
            // scaled image height.
            if (limitToParent) {
                setMeasuredDimension(viewSize.width, scaledSize.height);
            }
            setMeasuredDimension(viewSize.width, scaledSize.height);
        }
    }

    public void setAlignment(int align) {
        ensureInitialized();
        if (alignment != align) {
            alignment = align;
            // Unlike setPercent, this reapplies the matrix without a new layout, since alignment
            // changes only the horizontal offset.
            applyScale();
            invalidate();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        ensureInitialized();
        // The size is recorded before the base class takes the drawable.
        drawableSize.setFromDrawable(drawable);

        super.setImageDrawable(drawable);

        // On KitKat and older the matrix is rebuilt at once from the last measured view size; on
        // later versions applyScale runs only from onMeasure or the setters.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            applyScale();
        }
    }

    public void setPercent(int value) {
        ensureInitialized();
        if (percent != value) {
            percent = value;
            applyScale();
            invalidate();
            requestLayout();
        }
    }
}

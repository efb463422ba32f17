/*
 * Draws a drawable through an image matrix that stretches, covers or fits it into the view, aligns
 * it left, center or right, and can round its corners by clipping. setImageDrawable records the
 * drawable size and onMeasure stores the view size. computeScale derives the scale factors and the
 * three horizontal offsets from both, and applyMatrix picks the offset for the alignment and
 * installs the matrix. A measure pass must come first: the setters rebuild the matrix from
 * whatever values the last measure pass left. Optionally the measured height follows the scaled
 * image height.
 */
package de.mivalin.bewussttv.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.ui.ImageSize;

public class ConfigurableImageView extends AppCompatImageView {

    // 1: stretch to the view, 2: cover the view, 3: fit into the view
    private int fillMode;
    // 0: left, 1: center, 2: right
    private int alignment;
    private int cornerRadius;

    /**
     * Sizes shared by the measure and matrix steps: imageSize is the view's measured size,
     * drawableSize the drawable's, targetSize the drawable after scaling.
     */
    private ImageSize imageSize;
    private ImageSize drawableSize;
    private ImageSize targetSize;

    /**
     * Results of computeScale that applyMatrix reads. Keeping all three horizontal offsets lets an
     * alignment change pick another one without a new measure pass.
     */
    private float scaleX;
    private float scaleY;
    private int leftOffset;
    private int centerOffsetX;
    private int rightOffsetX;
    private int offsetX;
    private int offsetY;

    private Path clipPath;
    private RectF clipRect;
    private boolean measureToTarget;

    public ConfigurableImageView(Context context) {
        super(context);
        init();
    }

    public ConfigurableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttributes(context, attrs);
    }

    public ConfigurableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        readAttributes(context, attrs);
    }

    private void init() {
        imageSize = new ImageSize();
        // The base constructor may already have set a drawable (a layout's image source) and
        // its size through setImageDrawable.
        if (drawableSize == null) drawableSize = new ImageSize();
        targetSize = new ImageSize();

        clipPath = new Path();
        // getWidth and getHeight are still 0 while the view is constructed; onDraw resets this
        // rectangle to the real size before each use.
        clipRect = new RectF(0, 0, getWidth(), getHeight());

        measureToTarget = false;
        fillMode = 3;
        alignment = 1;
        cornerRadius = 0;

        scaleX = 0.0f;
        scaleY = 0.0f;
        leftOffset = 0;
        centerOffsetX = 0;
        rightOffsetX = 0;
        offsetX = 0;
        offsetY = 0;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConfigurableImageView);
        try {
            measureToTarget = a.getBoolean(R.styleable.ConfigurableImageView_measureToTarget, false);
            fillMode = a.getInt(R.styleable.ConfigurableImageView_fillMode, 3);
            alignment = a.getInt(R.styleable.ConfigurableImageView_alignment, 1);
            cornerRadius = a.getDimensionPixelSize(R.styleable.ConfigurableImageView_cornerRadius, 0);
        } finally {
            a.recycle();
        }
    }

    private void computeScale() {
        switch (fillMode) {
            case 1:
                // Mode 1 scales each axis on its own, so the aspect ratio is not kept: a 200x100
                // drawable in a 400x300 view gets scaleX 2 and scaleY 3.
                scaleX = (float) imageSize.width / (float) drawableSize.width;
                scaleY = (float) imageSize.height / (float) drawableSize.height;
                offsetX = 0;
                offsetY = 0;
                targetSize.set(imageSize);
                break;

            case 2:
            case 3:
                // mode 2 scales by the larger ratio, mode 3 by the smaller one
                boolean fullFit = fillMode == 2;

                float widthScale = (float) imageSize.width / (float) drawableSize.width;
                float heightScale = (float) imageSize.height / (float) drawableSize.height;

                // Example: view 400x300 and drawable 800x400 give widthScale 0.5 and heightScale 0.75. Mode 3
                // picks 0.5 so the whole image fits; mode 2 picks 0.75 so it fills and overflows
                // horizontally.
                if (!fullFit && widthScale <= heightScale || fullFit && widthScale > heightScale) {
                    scaleX = scaleY = widthScale;
                } else {
                    scaleX = scaleY = heightScale;
                }

                targetSize.set(drawableSize);
                targetSize.scale(scaleX);

                leftOffset = 0;
                // Offsets go negative when the scaled image overflows. If targetSize comes out
                // 600x300 in a 400x300 view, centerOffsetX is -100 and rightOffsetX -200, showing
                // the middle or the right part, and offsetY is 0.
                centerOffsetX = (imageSize.width - targetSize.width) / 2;
                rightOffsetX = imageSize.width - targetSize.width;
                offsetX = centerOffsetX;
                offsetY = (imageSize.height - targetSize.height) / 2;
                break;
        }
    }

    private void applyMatrix() {
        setScaleType(ScaleType.MATRIX);

        // With fill mode 1 the image starts at the left edge whatever the alignment; any alignment
        // other than 0 or 2 centers it.
        if (fillMode == 1) {
            offsetX = 0;
        } else {
            if (alignment == 0) {
                offsetX = leftOffset;
            } else if (alignment == 2) {
                offsetX = rightOffsetX;
            } else {
                offsetX = centerOffsetX;
            }
        }

        // ImageView uses the image matrix only in MATRIX scale type, hence the setScaleType call
        // above.
        Matrix matrix = getImageMatrix();
        matrix.reset();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(offsetX, offsetY);
        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before the base class draws, so the image's corners are cut to the
        // radius. The rectangle is rebuilt on each draw because the view size can change.
        if (cornerRadius > 0) {
            clipRect.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        imageSize.set(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // When either size counts as empty, nothing is computed and the matrix and measured size
        // stay as the base class left them.
        if (!drawableSize.isEmpty(false) && !imageSize.isEmpty(true)) {
            computeScale();
            applyMatrix();

            // The width stays the spec width but the height becomes the scaled image's height, so
            // the view wraps the image vertically.
            if (measureToTarget) {
                setMeasuredDimension(imageSize.width, targetSize.height);
            }
        }
    }

    public void setAlignment(int align) {
        // Only the horizontal offset depends on alignment, so the matrix is rebuilt from the
        // stored scale without a new measure pass.
        if (align != alignment) {
            alignment = align;
            applyMatrix();
            invalidate();
        }
    }

    public void setFillMode(int mode) {
        if (fillMode != mode) {
            fillMode = mode;
            applyMatrix();
            invalidate();
            // The next measure pass computes the scale and offsets for the new mode.
            requestLayout();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The size is recorded before the base class takes the drawable, so the next measure pass
        // uses it. The base constructor calls this before init.
        if (drawableSize == null) drawableSize = new ImageSize();
        drawableSize.setFromDrawable(drawable);
        super.setImageDrawable(drawable);
    }
}

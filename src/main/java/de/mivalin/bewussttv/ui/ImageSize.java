/*
 * Holds a mutable width and height that can be filled from explicit numbers, a bitmap, a
 * drawable's intrinsic size or another instance, and supports scaling, copying and an emptiness
 * test. Fields start at -1, while clear sets them to 0 for a null drawable. Both values count as
 * empty under either mode of isEmpty.
 */
package de.mivalin.bewussttv.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class ImageSize implements Cloneable {
    public int width = -1;
    public int height = -1;

    public ImageSize() {}

    public ImageSize(int square) {
        setSquare(square);
    }

    public ImageSize(int w, int h) {
        set(w, h);
    }

    /**
     * A null bitmap leaves the -1 defaults in place.
     */
    public ImageSize(Bitmap bitmap) {
        setFromBitmap(bitmap);
    }

    /**
     * A null argument leaves both fields at -1.
     */
    public ImageSize(ImageSize size) {
        if(size != null)
            set(size);
    }

    private void setSquare(int square) {
        this.width = square;
        this.height = square;
    }

    private void setFromBitmap(Bitmap bitmap) {
        if(bitmap != null) {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
    }

    private void clear() {
        this.width = 0;
        this.height = 0;
    }

    /**
     * Uses Object.clone, which succeeds because the class implements Cloneable, so the wrapping
     * RuntimeException is not expected in practice.
     */
    public ImageSize copy() {
        ImageSize copy;

        try {
            copy = (ImageSize)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("superclass messed up", e);
        }

        copy.width = this.width;
        copy.height = this.height;

        return copy;
    }

    /**
     * Each side is rounded on its own. For example, 101 x 50 scaled by 0.5 becomes 51 x 25,
     * because 50.5 rounds up. A -1 side scaled by 2 becomes -2.
     */
    public void scale(float factor) {
        this.width = Math.round((float)this.width * factor);
        this.height = Math.round((float)this.height * factor);
    }

    public void set(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /**
     * A null drawable sets both sides to 0. A drawable without intrinsic dimensions reports -1 for
     * them. Either result tests as empty.
     */
    public void setFromDrawable(Drawable image) {
        if(image == null) {
            this.clear();
        } else {
            this.width = image.getIntrinsicWidth();
            this.height = image.getIntrinsicHeight();
        }

    }

    public void set(ImageSize size) {
        if(size != null) {
            this.width = size.width;
            this.height = size.height;
        }

    }

    /**
     * With ignoreZeroDimens true, the size is empty only if both sides are at most 0, so 0 x 40 is
     * not empty. With false, one side at most 0 is enough, so 0 x 40 is empty.
     */
    public boolean isEmpty(boolean ignoreZeroDimens) {
        return ignoreZeroDimens?this.width <= 0 && this.height <= 0:this.width <= 0 || this.height <= 0;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public String toString() {
        return "Size{w" + this.width + "/h" + this.height + "}";
    }

}

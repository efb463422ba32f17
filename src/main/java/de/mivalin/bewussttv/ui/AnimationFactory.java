/*
 * Maps an integer transition code to a pair of enter and exit animation resource ids, optionally
 * switching to a mirrored pair, and loads those resources as Animation objects on demand. The
 * constructor applies a transition at once. applyTransition can later switch to another one, and
 * reset clears both ids. The create methods read the public inAnimRes and outAnimRes fields at
 * call time, so a 0 in either field makes that side return null instead of an animation.
 */
package de.mivalin.bewussttv.ui;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.mivalin.bewussttv.R;

/**
 * Helper class that constructs enter/exit animations.
 *
 */
public class AnimationFactory {
    private Context context;
    /**
     * Resource id of the enter animation, where 0 means none. Callers can overwrite it directly,
     * since createEnterAnimation reads it only when called.
     */
    public int inAnimRes;
    public int outAnimRes;

    public AnimationFactory(Context context) {
        // Code 0 matches no case, so both ids stay 0 and both create methods return null.
        this(context, 0, false);
    }

    public AnimationFactory(Context context, int transition, boolean flipAnimForRTL) {
        this.context = context;

        applyTransition(transition, flipAnimForRTL);
    }

    /**
     * Clears previously set animation resources.
     */
    public void reset() {
        inAnimRes= 0;
        outAnimRes= 0;
    }

    /**
     * Chooses a normal pair and a flipped pair for each code. For example, code 3 with flip false
     * gives enter_from_right and exit_to_left, and with flip true gives enter_from_left and
     * exit_to_right. Codes 6 and 7 are each other's flipped form, and code 1 fades the same way
     * either way.
     */
    public void applyTransition(int transition, boolean flip) {
        int in, out, flipIn, flipOut;
        in = out = flipIn = flipOut = 0;

        switch (transition) {
            case 4:
                in = R.anim.enter_from_top;
                out = R.anim.exit_to_bottom;

                flipOut = R.anim.exit_to_top;
                flipIn = R.anim.enter_from_bottom;
                break;
            case 3:
                in = R.anim.enter_from_right;
                out = R.anim.exit_to_left;

                flipIn = R.anim.enter_from_left;
                flipOut = R.anim.exit_to_right;
                break;
            case 2:
                in = R.anim.enter_from_left;
                out = R.anim.exit_to_right;

                flipOut = R.anim.exit_to_left;
                flipIn = R.anim.enter_from_right;
                break;
            case 5:
                in = R.anim.enter_from_bottom;
                out = R.anim.exit_to_top;

                flipIn = R.anim.enter_from_top;
                flipOut = R.anim.exit_to_bottom;
                break;
            case 1:
                in = R.anim.fade_in;
                out = R.anim.fade_out;

                flipIn = R.anim.fade_in;
                flipOut = R.anim.fade_out;
           break;
            case 6:
                in = R.anim.enter_shrink;
                out = R.anim.exit_zoom;

                flipIn = R.anim.enter_zoom;
                flipOut = R.anim.exit_shrink;
                break;
            case 7:
                in = R.anim.enter_zoom;
                out = R.anim.exit_shrink;

                flipIn = R.anim.enter_shrink;
                flipOut = R.anim.exit_zoom;
                break;
            default:
                // no transition
                break;
        }

        // Only the enter id is tested. Any code outside 1 to 7 leaves it at 0, and then both ids
        // are cleared instead of keeping values from an earlier call.
        if (in == 0) {
            reset();

        } else if (!flip) {
            this.inAnimRes = in;
            this.outAnimRes = out;

        } else {
            this.inAnimRes = flipIn;
            this.outAnimRes = flipOut;
        }
    }

    public Animation createEnterAnimation() {
        // Loads a new Animation on every call. A non-positive id yields null, so callers must
        // handle a missing animation.
        return inAnimRes > 0 ? AnimationUtils.loadAnimation(context, inAnimRes) : null;
    }

    public Animation createExitAnimation() {
        return outAnimRes > 0 ? AnimationUtils.loadAnimation(context, outAnimRes) : null;
    }

}

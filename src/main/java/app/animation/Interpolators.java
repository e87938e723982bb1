/*
 * Holds shared, stateless easing instances and float and int interpolation helpers for animations.
 * interpolateClamped narrows a fraction to a sub-range and then delegates to lerp.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import easing.AccelerateEasing;
import easing.AnticipateEasing;
import easing.BounceEasing;

public abstract class Interpolators {
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator accelerateInterpolator = new AccelerateEasing();
    public static final TimeInterpolator anticipateInterpolator = new AnticipateEasing();
    public static final TimeInterpolator bounceInterpolator = new BounceEasing();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Fractions outside 0..1 extrapolate past start or end; for example, lerp(0, 10, 1.5) gives
     * 15.
     */
    public static float lerp(float start, float end, float fraction) {
        return start + (fraction * (end - start));
    }
    // Maps fraction from [startFraction, endFraction] onto [start, end], clamped at both ends
    public static float interpolateClamped(float start, float end, float startFraction, float endFraction, float fraction) {
        // Example: (0, 100, 0.2, 0.6, 0.4) rescales the fraction to 0.5 and gives 50. When
        // startFraction equals endFraction, these two checks return before any division by zero.
        if (fraction <= startFraction) {
            return start;
        } else {
            return fraction >= endFraction ? end : lerp(start, end, (fraction - startFraction) / (endFraction - startFraction));
        }
    }
    public static int lerpInt(int start, int end, float fraction) {
        // Math.round rounds halves up, so lerpInt(0, 10, 0.25) gives 3.
        return start + Math.round(fraction * (end - start));
    }
}

package easing;

import android.animation.TimeInterpolator;

/**
 * Pulls back below 0 first, then flings forward to 1, with a tension of 2.
 */
public class AnticipateEasing implements TimeInterpolator {
    private static final float tension = 2.0f;

    @Override
    public float getInterpolation(float t) {
        return t * t * ((tension + 1) * t - tension);
    }
}

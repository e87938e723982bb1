/*
 * Checks the shared interpolators against known values, including the platform BounceInterpolator
 * as the bounce reference, and checks the lerp and clamped-interpolation helpers against worked
 * numbers.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import android.view.animation.BounceInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Easing interpolators and the interpolation helpers. */
@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {

    @Test
    public void interpolators_easeAndInterpolate() {
        // At t = 0.5, accelerate gives 0.5² = 0.25 and decelerate gives its mirror, 0.75.
        assertEquals(0.25f, Interpolators.accelerateInterpolator.getInterpolation(0.5f), 1e-6f);
        // The anticipate value of −0.125 is what t²·((2+1)·t − 2) gives at 0.5: 0.25·(1.5 − 2).
        assertEquals(0.75f, Interpolators.decelerateInterpolator.getInterpolation(0.5f), 1e-6f);
        // anticipate pulls back below 0 before reaching 1
        assertEquals(-0.125f, Interpolators.anticipateInterpolator.getInterpolation(0.5f), 1e-6f);
        // bounce follows the platform's bounce curve
        BounceInterpolator platform = new BounceInterpolator();
        for (float t = 0f; t <= 1f; t += 0.05f)
            assertEquals(platform.getInterpolation(t), Interpolators.bounceInterpolator.getInterpolation(t), 1e-4f);

        // lerp(10, 20, 0.25) = 10 + 0.25·10 = 12.5. The int form of 0 to 10 at 0.25 (2.5) must
        // give 3.
        assertEquals(12.5f, Interpolators.lerp(10, 20, 0.25f), 0f);
        assertEquals(3, Interpolators.lerpInt(0, 10, 0.25f));
        // 0.4 lies halfway between 0.2 and 0.6, so the result is halfway between 0 and 100.
        // Fractions before 0.2 clamp to 0, and those after 0.6 clamp to 100.
        assertEquals(50f, Interpolators.interpolateClamped(0, 100, 0.2f, 0.6f, 0.4f), 1e-4f);
        assertEquals(0f, Interpolators.interpolateClamped(0, 100, 0.2f, 0.6f, 0.1f), 0f);
        assertEquals(100f, Interpolators.interpolateClamped(0, 100, 0.2f, 0.6f, 0.9f), 0f);
        // With both bounds at 0.5 the range has zero width, and a fraction past it still yields
        // the end value, 100.
        assertEquals(100f, Interpolators.interpolateClamped(0, 100, 0.5f, 0.5f, 0.6f), 0f);
    }
}

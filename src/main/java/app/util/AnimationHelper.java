/*
 * Shows and hides views with enter and exit animations, or with alpha fades. The view-based
 * animations are loaded once in the constructor and reused for every call. toggleByType checks
 * whether the view is visible and picks the matching exit or entry animation; animateInByType
 * always enters. Both go through two private helpers that attach a VisibilityAnimationListener,
 * which sets the view's final visibility when the animation ends.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talrevik.mygpsaddressbook.R;

public class AnimationHelper {

    /**
     * Stays 0 unless the constructor gets a positive value. It is applied only to entry
     * animations, so with 0 they finish at once.
     */
    private int duration = 0;
    /**
     * System medium and long animation times, used by fadeOut and fadeIn respectively.
     */
    private final int mediumDuration;
    private final int longDuration;

    /**
     * ENTER_BOTTOM and ENTER_TOP have no case in either switch, so passing them leaves the view
     * unchanged.
     */
    public enum AnimationType {
        SLIDE,
        FADE,
        ENTER_BOTTOM,
        ENTER_TOP,
        SLIDE_IN_LEFT,
        SLIDE_IN_RIGHT,
        GROW_FROM_MIDDLE, PUSH_DOWN_IN, PUSH_DOWN_OUT
    }

    /**
     * Loaded once and shared by all calls. Each start replaces the listener on the shared object,
     * so only the most recent view is given its end visibility.
     */
    private final Animation growIn;
    private final Animation growOut;
    private final Animation slideIn;
    private final Animation slideOut;
    private final Animation slideInLeft;
    private final Animation slideInRight;
    private final Animation pushDownIn;
    private final Animation pushDownOut;

    private Animation fadeIn;
    private final Context context;



    public AnimationHelper(Context context, int duration) {

        this.context = context;

        // A zero or negative argument keeps duration at 0 and does not fall back to a system time.
        if (duration > 0) {

            this.duration = duration;

        }
        int shortDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mediumDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        longDuration = context.getResources().getInteger(android.R.integer.config_longAnimTime);

        growIn = AnimationUtils.loadAnimation(context, R.anim.grow_from_middle);
        growOut = AnimationUtils.loadAnimation(context, R.anim.shrink_to_middle);

        slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
        slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);

        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);

        pushDownIn = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
        pushDownOut = AnimationUtils.loadAnimation(context, R.anim.push_down_out);

        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);

    }



    /**
     * helper method to animate a view and then hide it
     *
     * @param v       the view to animate out and hide
     * @param outAnim the anim to use
     */
    private void animateOutAndHide(View v, Animation outAnim) {

        // The view stays visible while the animation plays and becomes GONE only when it ends.
        outAnim.setAnimationListener(new VisibilityAnimationListener(v, View.GONE));
        v.startAnimation(outAnim);

    }

    /**
     * helper method to show a view and then animate it in
     *
     * @param v      the view
     * @param inAnim the animation to use
     */
    private void showAndAnimateIn(View v, Animation inAnim) {

        // The view must be visible before it starts, or the entry animation would not be drawn.
        v.setVisibility(View.VISIBLE);
        inAnim.setAnimationListener(new VisibilityAnimationListener(v, View.VISIBLE));
        // setDuration sticks to the shared Animation. Any animation once used for entry keeps this
        // duration even when it is later used for exit.
        inAnim.setDuration(duration);
        v.startAnimation(inAnim);

    }

    /**
     * Uses the view's property animator rather than the loaded Animation objects. The alpha stays
     * at 0 after the view becomes GONE.
     */
    public void fadeOut(final View view){
        view.animate()
                .alpha(0.0f)
                .setDuration(mediumDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The view becomes visible when the animation starts, so a view left GONE by fadeOut reappears
     * and fades from its alpha of 0 up to 1.
     */
    public void fadeIn(final View view){
        view.animate()
                .alpha(1f)
                .setDuration(longDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }


    /**
     * method to show/hide or in/out animate a given view based on its current status (visibility)
     *
     * @param v the view in question
     */

    public void toggleByType(View v, AnimationType at) {
        // The current visibility decides the direction: VISIBLE plays the exit animation;
        // INVISIBLE or GONE plays the entry animation.
        switch (at) {
            case SLIDE:
                if (v.getVisibility() == View.VISIBLE) {
                    animateOutAndHide(v, slideOut);

                } else {
                    showAndAnimateIn(v, slideIn);
                }
                break;

            // The exit uses the opposite slide. A view that entered from the left leaves with
            // slideInRight.
            case SLIDE_IN_LEFT:
                if (v.getVisibility() == View.VISIBLE) {
                    animateOutAndHide(v, slideInRight);

                } else {
                    showAndAnimateIn(v, slideInLeft);
                }
                break;

            case SLIDE_IN_RIGHT:
                if (v.getVisibility() == View.VISIBLE) {
                    animateOutAndHide(v, slideInLeft);

                } else {
                    showAndAnimateIn(v, slideInRight);
                }
                break;


            case PUSH_DOWN_IN:

                if (v.getVisibility() == View.VISIBLE) {
                    animateOutAndHide(v, pushDownOut);

                } else {

                    showAndAnimateIn(v, pushDownIn);

                }
                break;

            // The two push-down animations swap roles here: pushDownOut enters the view and
            // pushDownIn exits it.
            case PUSH_DOWN_OUT:

                if (v.getVisibility() == View.VISIBLE) {
                    animateOutAndHide(v, pushDownIn);

                } else {
                    showAndAnimateIn(v, pushDownOut);
                }
                break;

            case GROW_FROM_MIDDLE:
                if (v.getVisibility() == View.VISIBLE) {
                    animateOutAndHide(v, growOut);

                } else {
                    showAndAnimateIn(v, growIn);
                }
                break;
            // FADE does nothing in this switch. Fading goes through fadeIn and fadeOut instead.
            case FADE:

                break;
        }

    }

    /**
     * method to show and animate in a given view by the given animation type
     *
     * @param v the view in question
     */
    public void animateInByType(View v, AnimationType at) {
        // The view is shown and animated in even if it is already visible.
        switch (at) {
            case SLIDE:
                showAndAnimateIn(v, slideIn);
                break;
            case SLIDE_IN_LEFT:
                showAndAnimateIn(v, slideInLeft);
                break;
            case SLIDE_IN_RIGHT:
                showAndAnimateIn(v, slideInRight);
                break;
            case PUSH_DOWN_IN:
                showAndAnimateIn(v, pushDownIn);
                break;
            case PUSH_DOWN_OUT:
                showAndAnimateIn(v, pushDownOut);
                break;
            case GROW_FROM_MIDDLE:
                showAndAnimateIn(v, growIn);
                break;
            case FADE:

                break;
        }

    }



    /**
     * Non-static inner class, so each instance holds a reference to the enclosing helper.
     */
    public class VisibilityAnimationListener implements Animation.AnimationListener {

        private final View v;
        private final int visibility;

        public VisibilityAnimationListener(View view, int visibility) {

            v = view;
            this.visibility = visibility;

        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Called once the animation ends; nothing happens at start or on repeat.
            v.setVisibility(visibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

}

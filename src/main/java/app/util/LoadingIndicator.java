/*
 * Runs an endlessly repeating fade on an ImageView while something loads and hides the view when
 * done. start() and stop() flip the running flag, so repeated calls of either do nothing until the
 * other is called. Each one announces a loading or loading-complete message to accessibility
 * services. Exceptions in both are swallowed.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.valdeza.turunjoukkoliikenne.R;

public class LoadingIndicator {

    private final Context context;
    private final ImageView view;
    /**
     * True between start() and stop(); it guards both so the animation is not restarted and the
     * completion message is not announced twice.
     */
    private boolean running = false;
    private final Animation fadeAnimation;
    private final Animation alphaAnimation;

    public LoadingIndicator(Context ctx, ImageView v) {
        this.context = ctx;
        this.view = v;
        AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.fade_from_alpha1to0);
        alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_1);

    }

    public void start() {
        try
        {
            if (!running) {
                // The true argument makes both child animations share the set's interpolator.
                AnimationSet animSet = new AnimationSet(true);
                // The children and the set repeat without end; the loop ends only when stop()
                // clears the animation from the view.
                fadeAnimation.setRepeatCount(Animation.INFINITE);
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                fadeAnimation.setRepeatMode(Animation.INFINITE);
                alphaAnimation.setRepeatMode(Animation.INFINITE);
                animSet.addAnimation(fadeAnimation);
                animSet.addAnimation(alphaAnimation);
                animSet.setRepeatMode(Animation.INFINITE);
                animSet.setRepeatCount(Animation.INFINITE);
                animSet.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation arg0) {
                    }
                    public void onAnimationRepeat(Animation arg0) {
                        // start() shows a view hidden by stop() before restarting the animation;
                        // each repeat keeps it visible.
                        view.setVisibility(View.VISIBLE);
                    }
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                running = true;
                view.announceForAccessibility(context.getResources().getString(R.string.app_loading));
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animSet);

            }
        }
        catch(Exception e)
        {
        }
    }

    public void stop() {
        try
        {
            if (running) {
                view.setVisibility(View.GONE);
                // Hiding the view before clearing the animation means it is already GONE when the
                // loop stops.
                view.clearAnimation();
                view.announceForAccessibility(context.getResources().getString(R.string.accessibility_loading_complete));
                // Resetting the flag lets a later start() build and run a new animation set.
                running = false;
            }
        }
        catch(Exception e)
        {
        }
    }

}

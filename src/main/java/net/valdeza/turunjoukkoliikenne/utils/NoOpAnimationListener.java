/*
 * An animation listener whose three callbacks do nothing, for passing where a listener is required
 * but no reaction is needed.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import android.view.animation.Animation;

class NoOpAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

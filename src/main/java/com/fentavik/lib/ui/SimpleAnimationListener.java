/*
 * Gives Animation.AnimationListener empty bodies for all three callbacks, so a subclass, often an
 * anonymous one, overrides only the callback it reacts to.
 */
package com.fentavik.lib.ui;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks; subclasses override only the ones they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}
}

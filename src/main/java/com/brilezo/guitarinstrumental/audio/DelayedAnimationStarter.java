/*
 * Starts an animation on a view when posted, skipping it if the view has been collected, the
 * animation is null, or the view is GONE at run time, because the visibility is checked then and
 * not when the task is posted.
 */
package com.brilezo.guitarinstrumental.audio;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public DelayedAnimationStarter(final View view, final Animation animation)
    {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        final View view = viewRef.get();
        final Animation animation = this.animation;

        if(view != null && animation != null && view.getVisibility() != View.GONE)
        {
            view.startAnimation(animation);
        }
    }
}

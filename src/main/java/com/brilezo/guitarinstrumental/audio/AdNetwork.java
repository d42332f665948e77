/*
 * Subclasses supply a priority, an availability check, a showability check and showAd, and
 * override only the lifecycle hooks they use. callback and isFallback are package-private, so code
 * in this package can set them directly.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network managed by AdFallbackManager. A network picked as a fallback has isFallback set
 * and reports back through callback. The lifecycle calls do nothing unless a network needs them.
 */
public abstract class AdNetwork {
    FallbackCallback callback;
    boolean isFallback;

    protected abstract int getPriority();

    protected abstract boolean isAvailable();

    protected abstract boolean canShow(Activity activity, View existingAdView);

    public abstract boolean showAd(Activity activity, ViewGroup adContainerLayout, AdPlacement placement);

    void onCreate(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}

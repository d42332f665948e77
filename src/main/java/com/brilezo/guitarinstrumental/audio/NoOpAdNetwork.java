/*
 * An ad network that never shows anything: priority 0, never available, and canShow and showAd
 * always return false.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdNetwork extends AdNetwork {

    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean isAvailable()
    {
        return false;
    }

    @Override
    protected final boolean canShow(final Activity activity, final View existingAdView)
    {
        return false;
    }

    @Override
    public final boolean showAd(final Activity activity, final ViewGroup adContainerLayout, final AdPlacement placement) {
        return false;
    }
}

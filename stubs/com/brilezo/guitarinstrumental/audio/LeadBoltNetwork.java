// Stand-in for the LeadBolt ad service's network: it is never available and shows and sends nothing.
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class LeadBoltNetwork extends AdNetwork {
    @Override
    protected int getPriority() {
        return 0;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity, View existingAdView) {
        return false;
    }

    @Override
    public boolean showAd(Activity activity, ViewGroup adContainerLayout, AdPlacement placement) {
        return false;
    }
}

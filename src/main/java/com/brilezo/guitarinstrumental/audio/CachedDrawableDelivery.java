/*
 * Runs on the loader's handler when the cache already held the icon: it re-reads the drawable from
 * the cache there and hands it to the target, doing nothing if the target is null or the cache now
 * returns null.
 */
package com.brilezo.guitarinstrumental.audio;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable {
        final IconLoadTask worker;
        final IconLoadRequest request;

        CachedDrawableDelivery(final IconLoadTask worker, final IconLoadRequest request) {
            this.worker = worker;
            this.request = request;
        }

        @Override
        public final void run() {
            if(request.target != null) {
                final Drawable drawable = worker.owner.cache.getDrawable(request.index);
                if(drawable != null) {
                    request.target.setDrawable(drawable);
                }
            }
        }
    }

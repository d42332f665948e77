/*
 * Carries a freshly loaded drawable from the loading thread to the handler thread and hands it to
 * the request's target there; a null target drops it.
 */
package com.brilezo.guitarinstrumental.audio;

import android.graphics.drawable.Drawable;

final class DrawableDeliveryTask implements Runnable {

        final IconLoadTask worker;
        final IconLoadRequest request;
        final Drawable drawable;

        DrawableDeliveryTask(final IconLoadTask worker, final IconLoadRequest request, final Drawable drawable) {
            this.worker = worker;
            this.request = request;
            this.drawable = drawable;
        }

        @Override
        public final void run() {
            if(request.target != null) {
                request.target.setDrawable(drawable);
            }
        }
    }

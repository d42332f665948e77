/*
 * Drains the owner's request queue in FIFO order on the loader thread. A cached icon is delivered
 * through CachedDrawableDelivery. Otherwise the icon is read from the owner's TypedArray, stored
 * in the cache and delivered through DrawableDeliveryTask. Both delivery tasks are posted to the
 * owner's handler, so targets are called on that handler's thread.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoadTask implements Runnable {

        final IconLoader owner;

        private IconLoadTask(final IconLoader owner) {
            this.owner = owner;
        }

        IconLoadTask(final IconLoader owner, final byte unused) {
            this(owner);
        }

        @Override
        public final void run() {
            // Locking on the task itself makes a second run of the same task wait until the
            // current drain finishes.
            synchronized(this) {
                IconLoadRequest request = null;

                while(owner.queue.size() > 0) {
                    if((request = owner.queue.remove(0)) != null) {
                        // A hit needs both containsDrawable and a non-null getDrawable, since an
                        // entry can exist while its drawable cannot be rebuilt, for example once
                        // the context is gone.
                        if(owner.cache.containsDrawable(request.index) &&
                            owner.cache.getDrawable(request.index) != null) {
                            owner.handler.post(new CachedDrawableDelivery(this, request));
                        } else {
                            Context context = null;
                            TypedArray icons = null;

                            if(owner.contextRef != null) {
                                context = owner.contextRef.get();
                            }

                            if(owner.iconsRef != null) {
                                icons = owner.iconsRef.get();
                            }

                            // The icons are held only weakly, so they may have been collected; if
                            // the context is still alive, the array is obtained again and re-read
                            // before giving up.
                            if(icons == null && context != null) {
                                owner.reloadIcons(context.getResources());

                                if(owner.iconsRef != null) {
                                    icons = owner.iconsRef.get();
                                }
                            }

                            if(context != null && icons != null && request != null) {
                                // The index must lie in [0, 16777215) and below the array length;
                                // for example, index 12 with 10 icons is dropped, and its target
                                // is never called.
                                if(request.index >= 0 && request.index < 16777215) {
                                    if(request.index < icons.length()) {
                                        try {
                                            final Drawable drawable = icons.getDrawable(request.index);

                                            if(drawable != null) {
                                                // The drawable is cached before delivery, so a later
                                                // request for the same index takes the cache path.
                                                owner.cache.putDrawable(request.index, drawable);
                                                owner.handler.post(new DrawableDeliveryTask(this, request, drawable));
                                            }
                                        } catch(final Resources.NotFoundException nfe) {
                                            // A missing icon is skipped.
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

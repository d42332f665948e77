/*
 * Owns the state that icon loads share: the pending request queue, the drawable cache, weakly held
 * context and icon array, a handler for deliveries, and the IconLoadTask with a thread wrapping
 * it. The constructor obtains the icon array once; reloadIcons replaces it after recycling the old
 * one.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader {

        WeakReference<Context> contextRef = null;
        WeakReference<TypedArray> iconsRef = null;
        private int iconsResId = 0;
        /**
         * The no-argument Handler binds to the Looper of the thread that constructs the loader, so
         * delivery tasks run on that thread.
         */
        final Handler handler = new Handler();
        final IconLoadTask loader = new IconLoadTask(this, (byte) 0);
        /**
         * The thread is created here but not started.
         */
        Thread thread = new Thread(loader);
        final DrawableCache cache;
        final ArrayList<IconLoadRequest> queue;

        IconLoader(final DrawableCache cache, final Context context)
        {
            this.cache = cache;
            this.queue = new ArrayList<IconLoadRequest>();
            this.iconsResId = R.array.activity_000_icons;

            this.contextRef = new WeakReference<Context>(context);
            final Resources resources = context.getResources();
            if(resources != null)
            {
                // If getResources returns null, iconsRef stays null, and IconLoadTask reloads the
                // array on its first miss.
                this.iconsRef = new WeakReference<TypedArray>(resources.obtainTypedArray(R.array.activity_000_icons));
            }
        }

        /**
         * Recycling invalidates the array, so callers must not read it afterwards; reloadIcons
         * does this before obtaining a new one.
         */
        public final void recycleIcons()
        {
            if(this.iconsRef != null)
            {
                final TypedArray icons = this.iconsRef.get();
                if(icons != null)
                {
                    icons.recycle();
                }
            }
        }

        public final void reloadIcons(final Resources resources)
        {
            recycleIcons();
            if(resources != null)
            {
                // A null resources leaves iconsRef pointing at the recycled array, so get may
                // still return it.
                this.iconsRef = new WeakReference<TypedArray>(resources.obtainTypedArray(this.iconsResId));
            }
        }
    }

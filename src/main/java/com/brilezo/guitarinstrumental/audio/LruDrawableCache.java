/*
 * A DrawableCache backed by a Picasso LruCache of bitmaps, keyed by the tag id as a decimal
 * string. Stored drawables are turned into bitmaps, and lookups wrap the bitmap in a new
 * BitmapDrawable using the weakly held context's resources.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache {

		private WeakReference<Context> contextRef = null;
		private final LruCache cache;

        public LruDrawableCache(final Context context)
        {
            cache = new LruCache(context);
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public final Drawable getDrawable(final int tagId)
        {
            // Tag 42 is stored and looked up under the key "42".
            final Bitmap bitmap = cache.get(Integer.toString(tagId));

            Resources resources = null;
            if(this.contextRef != null)
            {
                final Context context = this.contextRef.get();
                if(context != null)
                {
                    resources = context.getResources();
                }
            }

            // Returns null when the bitmap is missing or the context has been collected; each hit
            // returns a new BitmapDrawable around the same bitmap.
            return ((bitmap != null && resources != null)
                ? new BitmapDrawable(resources, bitmap) : null);
        }

        @Override
        public final void putDrawable(final int tagId, final Drawable drawable)
        {
            Bitmap bitmap = null;

            // The drawable must not be null. A BitmapDrawable's own bitmap is stored directly,
            // without copying.
            if(drawable instanceof BitmapDrawable)
            {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
            else
            {
                // Other drawables are rendered at their intrinsic size, with non-positive sizes
                // raised to 1; a drawable reporting -1 by -1 becomes a 1x1 ARGB_8888 bitmap.
                int i = drawable.getIntrinsicWidth();
                final int w = (i > 0 ? i : 1);
    
                i = drawable.getIntrinsicHeight();
                final int h = (i > 0 ? i : 1);

                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                final Canvas canvas = new Canvas(bitmap);
                // This also changes the passed drawable's bounds to fill the new bitmap.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            if(bitmap != null)
            {
                cache.set(Integer.toString(tagId), bitmap);
            }
        }

        @Override
        public final boolean containsDrawable(final int tagId)
        {
            // Presence means the key currently maps to a bitmap.
            return (cache.get(Integer.toString(tagId)) != null);
        }
    }

/*
 * Delivers a drawable to an ImageView only if the view still exists and still carries the expected
 * Integer tag. This way a view reused for another row, for example retagged from 5 to 7, ignores
 * the late delivery for 5.
 */
package com.brilezo.guitarinstrumental.audio;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class SoftImageTarget implements DrawableTarget {

    /**
     * The view is held softly, so a pending load does not keep it alive.
     */
    private final SoftReference<ImageView> imageRef;
    private final int tagId;

    public SoftImageTarget(final ImageView imageView, final int tagId)
    {
        this.imageRef = new SoftReference<ImageView>(imageView);
        this.tagId = tagId;
    }

    @Override
    public final void setDrawable(final Drawable drawable)
    {
        final ImageView imageView = imageRef.get();

        if(imageView != null)
        {
            final Object tag = imageView.getTag();

            // Only set the drawable if the image view's tag
            // still identifies the desired drawable.
            if(
                tag != null
                && tag instanceof Integer
                && ((Integer)tag).intValue() == tagId
            )
            {
                // Clear-out the tag and set the drawable.
                imageView.setTag(null);
                // Because the tag was cleared just before, a second delivery for the same id is
                // ignored.
                imageView.setImageDrawable(drawable);
            }
        }
    }
}

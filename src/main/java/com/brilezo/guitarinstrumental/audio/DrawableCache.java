/*
 * Stores and looks up drawables by an integer tag id; IconLoadTask uses the icon's array index as
 * that id.
 */
package com.brilezo.guitarinstrumental.audio;

import android.graphics.drawable.Drawable;

public interface DrawableCache {
    Drawable getDrawable(final int tagId);
    void putDrawable(final int tagId, final Drawable drawable);

    boolean containsDrawable(final int tagId);
}

/*
 * Receives a drawable when an icon load finishes, called from a handler-posted task.
 */
package com.brilezo.guitarinstrumental.audio;

import android.graphics.drawable.Drawable;

public interface DrawableTarget {
    void setDrawable(final Drawable drawable);
}

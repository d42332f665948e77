/*
 * Shows a drawable resource in an image view through the theme-less Resources.getDrawable, whose
 * deprecation warning is suppressed.
 */
package com.brilezo.guitarinstrumental.audio;

import android.content.res.Resources;
import android.widget.ImageView;

// 背景画像をビューに設定する
final class BackgroundImageHelper {
    @SuppressWarnings("deprecation")
    static void setImage(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}

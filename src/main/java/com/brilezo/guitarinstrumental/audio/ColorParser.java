/*
 * Thin wrapper around Color.parseColor, so callers must catch IllegalArgumentException for text it
 * cannot read.
 */
package com.brilezo.guitarinstrumental.audio;

import android.graphics.Color;

// 色の文字列を色の値に変換する
final class ColorParser {
    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (and the colour names Color knows).
     *
     * @throws IllegalArgumentException when the colour cannot be parsed.
     */
    static int parse(String color) {
        return Color.parseColor(color);
    }
}

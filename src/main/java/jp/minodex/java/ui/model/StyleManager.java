/*
 * Turns a colour string into an Android colour int, falling back to fully transparent when
 * Color.parseColor rejects the text.
 */
package jp.minodex.java.ui.model;

import android.graphics.Color;

/**
 * Colours from their text forms.
 */
public class StyleManager {

    /**
     * @param rgb "#RRGGBB" or "#AARRGGBB"
     * @return the colour, or transparent when the text is no such colour (e.g. "#" alone)
     */
    public static int getColorFromRGB(String rgb) {
        try {
            return Color.parseColor(rgb);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }
}

/*
 * Thin wrappers over android.graphics.Color for parsing, HSV conversion and hex formatting.
 */
package app.util;

import android.graphics.Color;

import java.util.Locale;

public class ColorUtils {
    public static int parseColor(String x) {
        return Color.parseColor(x);
    }

    public static String toHexString(int color) {
        // Drops the alpha byte and pads to six lowercase digits: 0xFF00FF80 gives "#00ff80".
        return String.format(Locale.ENGLISH, "#%06x", color & 0xffffff);
    }

    public static int hsvToColor(float[] hsv) {
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns a new three-element array of hue, saturation and value.
     */
    public static float[] colorToHsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }
}

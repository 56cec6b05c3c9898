/*
 * Supplies the app's colors: a fixed table of twenty palettes plus fixed UI colors, with the
 * chosen palette index stored through PreferenceStore. Each palette getter reads the stored index
 * (default 12) and indexes palettes with it directly, so an index outside 0..19 throws
 * ArrayIndexOutOfBoundsException. Each palette parses its primary and dark hex strings and derives
 * its accent color from the primary by changing its HSV value.
 */
package com.evletor.rfm.core;

import android.content.Context;

import app.util.ColorUtils;

import com.evletor.rfm.json.ConfigSection.ColorConfig;

import java.util.Random;

public class ThemeColors {
	private static ThemeColors INSTANCE = new ThemeColors();
	/**
	 * Lookups use the position in this array, which matches the first argument of each entry.
	 */
	public ColorPalette[] palettes = new ColorPalette[]{new ColorPalette(0, "#F44336",
			"#D32F2F","#448AFF","Red"), new ColorPalette(1, "#E91E63", "#C2185B","#448AFF","Pink"), new ColorPalette(2,
					"#FF5722", "#E64A19","#448AFF","DeepOrange"),
			new ColorPalette(3, "#FF9800", "#F57C00","#448AFF","Orange"),
			new ColorPalette(4, "#FFC107", "#FFA000","#448AFF","Amber"),
			new ColorPalette(5, "#FFEB3B", "#FBC02D","#448AFF","Yellow"),
			new ColorPalette(6, "#CDDC39", "#AFB42B","#FF4081","Lime"),
			new ColorPalette(7, "#8BC34A", "#689F38","#FF4081","LightGreen"),
			new ColorPalette(8, "#4CAF50", "#388E3C","#FF4081","Green"),
			new ColorPalette(9, "#009688", "#00796B","#FF4081","Teal"),
			new ColorPalette(10, "#00BCD4", "#0097A7","#FF4081","Cyan"),
			new ColorPalette(11, "#03A9F4", "#0288D1","#FF4081","LightBlue"),
			new ColorPalette(12, "#2196F3", "#1976D2","#FF4081","Blue"),
			new ColorPalette(13, "#3F51B5", "#303F9F","#FF4081","Indigo"),
			new ColorPalette(14, "#673AB7", "#512DA8","#FF4081","DeepPurple"),
			new ColorPalette(15, "#9C27B0", "#7B1FA2","#FF4081","Purple"),
			new ColorPalette(16, "#795548", "#5D4037","#FF4081","Brown"),
			new ColorPalette(17, "#9E9E9E", "#616161","#FF4081","Grey"),
			new ColorPalette(18, "#607D8B", "#455A64","#FF4081","BlueGrey"),
			new ColorPalette(19, "#000000", "#000000","#FF4081","Black")
	};
	public int disabledColor=-7829368; // 0xFF888888
	public int dividerColor=-3355444; // 0xFFCCCCCC
	public int whiteColor=-1;
	public int primaryTextColor=ColorUtils.parseColor("#DE000000");
	public int secondaryTextColor=ColorUtils.parseColor("#8A000000");
	public int hintTextColor=ColorUtils.parseColor("#61000000");
	public int backgroundWhite=-1;
	public int whiteAlphaHigh =ColorUtils.parseColor("#B3FFFFFF");
	public int whiteAlphaMedium=ColorUtils.parseColor("#80FFFFFF");
	public int googleBlue=ColorUtils.parseColor("#4285F4");
	public int googleYellow=ColorUtils.parseColor("#FBBC05");
	public int googleGreen=ColorUtils.parseColor("#34A853");
	public int googleRed=ColorUtils.parseColor("#EA4335");
	public int lightGrey=ColorUtils.parseColor("#ffebebeb");
	public int iconGrey=-7829368; // 0xFF888888
	public int darkGrey=-12303292; // 0xFF444444

	private ThemeColors() {

	}

	/**
	 * Stores the index without a range check. A value outside 0..19 makes every later palette
	 * lookup throw.
	 */
	public void saveThemeIndex(Context context,int index) {
		PreferenceStore.getInstance().setThemeColorIndex(context,index);
	}

	/**
	 * Returns the current palette's derived accent color.
	 */
	public int getDefaultColorPlaceholder(final Context context) {
		return palettes[getCurrentThemeIndex(context)].accentColor;
	}

	public int getPrimaryDarkColor(final Context context) {
		return palettes[getCurrentThemeIndex(context)].darkColor;
	}

	public int getCurrentThemeIndex(final Context context) {
		// Falls back to 12, the Blue entry, when no index has been stored.
		return PreferenceStore.getInstance().getThemeColorIndex(context,12);
	}

	public int getPrimaryColor(final Context context) {
		return palettes[getCurrentThemeIndex(context)].primaryColor;
	}

	public static ThemeColors getInstance() {
		return INSTANCE;
	}

	public int pickRandomAccent() {
		// Picks with equal chance among the dark colors of palettes 8, 9, 11, 12 and 13 (Green,
		// Teal, LightBlue, Blue and Indigo). A new Random is created on each call.
		return new int[]{palettes[8].darkColor,palettes[9].darkColor,palettes[11].darkColor,palettes[12].darkColor,palettes[13].darkColor}[new Random().nextInt(5)];
	}

	public static class ColorPalette
	{
		public final int primaryColor;
		public final int darkColor;
		public final String name;
		public final int accentColor;

		ColorPalette(int index,String primaryColor,String darkColor,String accentColor,String name)
		{
			this.primaryColor=ColorUtils.parseColor(primaryColor);
			this.darkColor=ColorUtils.parseColor(darkColor);
			this.name=name;
			// The accent is computed from the already-parsed primaryColor by adjustLightness.
			this.accentColor=adjustLightness(this.primaryColor);
		}
	}

	public ColorConfig getCurrentPalette(final Context context) {
		int currentThemeIndex = getCurrentThemeIndex(context);
		// Passes the current index, that index's palette and the whole palette table together.
		return new ColorConfig(currentThemeIndex,palettes[currentThemeIndex],palettes);
	}

	private static int adjustLightness(int newColor)
	{
		float[] hsv = ColorUtils.colorToHsv(newColor);
		// Colors with a value below 0.7 are lightened to 0.8, and brighter ones are darkened to
		// 0.6; hue and saturation stay the same. Blue #2196F3 has a value of 0xF3/255 ≈ 0.95, so
		// its accent gets 0.6. Black #000000 has a value of 0, so its accent gets 0.8.
		if (hsv[2] < 0.7f) {
			hsv[2] = 0.8f;
		} else {
			hsv[2] = 0.6f;
		}
		return ColorUtils.hsvToColor(hsv);
	}

	public String getColorResourceName(int i) {
		ColorPalette palette=palettes[i];
		// Joins the hex form of the primary color and the palette name with an underscore. Index 0
		// gives the hex of #F44336 followed by "_Red".
		return ColorUtils.toHexString(palette.primaryColor)+"_"+palette.name;
	}
}

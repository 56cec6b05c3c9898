/*
 * Holds the "conf" part of the JSON report exchanged with the web client. Instances built by
 * create carry a color scheme, a word list and the shared flag, and are written by writeTo.
 * Instances filled by readFrom get only power, update, time and a color index. Both directions use
 * Android's JsonReader and JsonWriter, and writeTo emits its own "conf" key, so the caller must be
 * inside an open object.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import app.util.ColorUtils;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.ThemeColors;

import java.io.IOException;

public class ConfigSection {
	public boolean power;
	public boolean update;
	public long time;
	public boolean shared;
	public ColorConfig color;
	private WordList word;
	
	public ConfigSection() {
	}
	
	/**
	 * Consumes one JSON object. Unknown keys are skipped with skipValue so the reader stays
	 * positioned on the next key. The shared flag and the word list are not read, so they keep
	 * their earlier values.
	 */
	public void readFrom(final JsonReader reader) throws IOException {
		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
            	case "power":
            		power = reader.nextBoolean();
            		break;
            	case "update":
            		update = reader.nextBoolean();
            		break;
            	case "time":
            		time = reader.nextLong();
            		break;
            	case "color":
            		readColor(reader);
            		break;
            	default:
            		reader.skipValue();
            		break;
            }
        }
        reader.endObject();
	}

    private void readColor(final JsonReader reader) throws IOException {
        // Each "color" object replaces any earlier color with a new config whose index starts at
        // -1, which remains when the object has no "index" key. Its palettes stay null.
        color = new ColorConfig(-1, null, null);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
                case "index":
                    color.index = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Reached only through create. The power, update and time fields keep their defaults of false
     * and 0.
     */
    private ConfigSection(final ColorConfig color, final WordList word, final boolean media) {
        this.color = color;
        this.word = word;
        shared = media;
    }
	
	public void writeTo(final JsonWriter writer) throws IOException {
		writer.name("conf");
		writer.beginObject();
		// The debug and test keys appear only when the matching IntentActions flags are set; no
		// false value is ever written for them.
		if (IntentActions.playing)
			writer.name("debug").value(true);
		if (IntentActions.serverRunning)
			writer.name("test").value(true);
		writer.name("shared").value(shared);
		// This block reads the active palette and the list, which create callers supply. The nine
		// entries after status take their colors from the shared ThemeColors instance, not from
		// this config.
		if (color != null) {
            writer.name("color");
            writer.beginObject();
            writer.name("index").value(color.index);
            writer.name("active").value(ColorUtils.toHexString(color.active.primaryColor));
            writer.name("inactive").value(ColorUtils.toHexString(color.active.accentColor));
            writer.name("status").value(ColorUtils.toHexString(color.active.darkColor));
            writer.name("disabled").value(ColorUtils.toHexString(ThemeColors.getInstance().dividerColor));
            writer.name("selecting").value(ColorUtils.toHexString(ThemeColors.getInstance().disabledColor));
            writer.name("base").value(ColorUtils.toHexString(ThemeColors.getInstance().whiteColor));
            writer.name("logo_blue").value(ColorUtils.toHexString(ThemeColors.getInstance().googleBlue));
            writer.name("logo_yellow").value(ColorUtils.toHexString(ThemeColors.getInstance().googleYellow));
            writer.name("logo_green").value(ColorUtils.toHexString(ThemeColors.getInstance().googleGreen));
            writer.name("logo_red").value(ColorUtils.toHexString(ThemeColors.getInstance().googleRed));
            writer.name("album_top").value(ColorUtils.toHexString(ThemeColors.getInstance().lightGrey));
            writer.name("album_middle").value(ColorUtils.toHexString(ThemeColors.getInstance().iconGrey));
            writer.name("album_bottom").value(ColorUtils.toHexString(ThemeColors.getInstance().darkGrey));

            // Each palette in the list becomes one object with the same three keys as the active
            // palette, in array order.
            writer.name("list");
            writer.beginArray();
            for (final ThemeColors.ColorPalette entry : color.list) {
                writer.beginObject();
                writer.name("active").value(ColorUtils.toHexString(entry.primaryColor));
                writer.name("inactive").value(ColorUtils.toHexString(entry.accentColor));
                writer.name("status").value(ColorUtils.toHexString(entry.darkColor));
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }
		// Translations are written as one object keyed by entry key, placed next to the language
		// code.
		if (word != null) {
			writer.name("word");
			writer.beginObject();
			writer.name("lang").value(word.lang);
			writer.name("list");
            writer.beginObject();
			for (final WordList.WordEntry entry : word.entries)
				writer.name(entry.key).value(entry.value);
			writer.endObject();
			writer.endObject();
		}
		writer.endObject();
	}
	
	public static ConfigSection create(final ColorConfig color, final WordList word, final boolean media) {
		return new ConfigSection(color, word, media);
	}
	
	public void reset() {
	}
	
	public static class ColorConfig {
        public int index;
		public ThemeColors.ColorPalette active;
		public ThemeColors.ColorPalette list[];
		
		public ColorConfig(final int index, final ThemeColors.ColorPalette active,
                           final ThemeColors.ColorPalette list[]) {
            this.index = index;
			this.active = active;
			this.list = list;
		}
	}
	
	public static class WordList {
		public String lang;
		public WordEntry[] entries;
		
		public WordList(final String lang, final WordEntry[] entries) {
			this.lang = lang;
			this.entries = entries;
		}
		
		public static class WordEntry {
			public String key;
			public String value;
			
			public WordEntry(final String key, final String value) {
				this.key = key;
				this.value = value;
			}
		}
	}
}

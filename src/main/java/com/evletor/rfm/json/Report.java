/*
 * Bundles the optional sections of one JSON message and converts it to and from text. Each
 * non-null section is written inside a single top-level object, in the fixed order conf, info,
 * menu, file, warning. On reading, only keys whose section already exists are parsed and all
 * others are skipped. A caller must therefore set the sections it wants filled before calling
 * fromJson.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import app.logging.RemoteLogger;
import com.evletor.rfm.core.IntentActions;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Report {
		
	public ConfigSection conf;
	public InfoSection info;
	public MenuConfig menu;
	public JsonFile file;
	private MenuEntry warning;
	
	public Report() {
	}
	
	public Report(final ConfigSection data) {
		conf = data;
	}
	
	public Report(final JsonFile data) {
		file = data;
	}
	
	public void setConf(final ConfigSection data) {
		conf = data;
	}
	
	public void setInfo(final InfoSection data) {
		info = data;
	}
	
	public void setMenu(final MenuConfig data) {
		menu = data;
	}
	
	public void setFile(final JsonFile data) {
		file = data;
	}
	
	public void setWarning(final MenuEntry data) {
		warning = data;
	}
	
	/**
	 * Delegates to each present section's own reset or clear; absent sections are ignored.
	 */
	public void reset() {
		if (conf != null)
			conf.reset();
		if (info != null)
			info.clearLists();
		if (menu != null)
			menu.reset();
		if (file != null)
			file.clear();
		if (warning != null)
			warning.reset();
	}
	
	@SneakyThrows
	public String toJson() {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
		final boolean debug = RemoteLogger.isActive();
		if (debug)
			writer.setIndent("    ");
		try {
			writeTo(writer);
		} catch (Exception e) {
			RemoteLogger.error("Json", e);
			throw e;
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				RemoteLogger.warn("Json", e);
			}
		}
		return IntentActions.decodeIfEnabled(stream.toString());
	}
	
	/**
	 * A null string leaves every section untouched. The text first goes through
	 * IntentActions.decodeIfEncoded, and read failures are logged and rethrown as in toJson.
	 */
	@SneakyThrows
	public void fromJson(final String json) {
		if (json != null) {
			final String jsonText = IntentActions.decodeIfEncoded(json);
			final ByteArrayInputStream stream = new ByteArrayInputStream(jsonText.getBytes());
			JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
			try {
				readFrom(reader);
			} catch (Exception e) {
				RemoteLogger.error("Json", e);
				throw e;
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					RemoteLogger.warn("Json", e);
				}
			}
		}
	}
	
	private void readFrom(final JsonReader reader) throws IOException {
		reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // Each branch must consume exactly one value: a present section parses it, otherwise
            // skipValue discards it. This keeps the reader on the next key.
            switch(name) {
            	case "conf":
            		if (conf != null) {
            			conf.readFrom(reader);
                        break;
                    }
            		reader.skipValue();
            		break;
            	case "info":
            		if (info != null) {
            			info.readFrom(reader);
            			break;
            		}
            		reader.skipValue();
            		break;
            	case "menu":
            		if (menu != null) {
            			menu.readFrom(reader);
                        break;
                    }
            		reader.skipValue();
            		break;
            	case "file":
            		if (file != null) {
            			file.readFrom(reader);
                        break;
                    }
            		reader.skipValue();
            		break;
            	case "warning":
            		if (warning != null) {
            			warning.readFrom(reader);
                        break;
                    }
            		reader.skipValue();
            		break;
            	default:
            		reader.skipValue();
            		break;
            }
        }
        reader.endObject();
	}
	
	/**
	 * Sections write their own key names, so this method only opens and closes the enclosing
	 * object.
	 */
	private void writeTo(final JsonWriter writer) throws IOException {
		writer.beginObject();
		if (conf != null)
			conf.writeTo(writer);
		if (info != null)
			info.writeTo(writer);
		if (menu != null)
			menu.writeTo(writer);
		if (file != null)
			file.writeTo(writer);
		if (warning != null)
			warning.writeTo(writer);
		writer.endObject();
	}
}

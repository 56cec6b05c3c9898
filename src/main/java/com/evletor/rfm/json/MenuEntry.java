/*
 * Holds one "warn" or "file" entry and writes it as a JSON member named after its kind, while
 * reading skips every value. The two factories set kind and only their own fields. writeTo leaves
 * out fields that are null or not positive, so each kind emits just the fields it carries.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * JSON element of kind warn or file
 *
 */
public class MenuEntry {

	public int code;
	public String icon;
	public String kind;
	public String text;
	public int count;
	public long size;
	public double rate;
	
	private MenuEntry() {
	}
	
	public void readFrom(JsonReader reader) throws IOException {
		
		reader.beginObject();
		
		while(reader.hasNext()) {
			
			String name = reader.nextName();
			switch(name) {
			default:
				reader.skipValue();
			}
		}
		
		reader.endObject() ;		
	}

	public void writeTo(JsonWriter writer) throws IOException {

		// The member name comes first, so the caller must have an object open.
		writer.name(kind);
		writer.beginObject();

		// code is always written, and a file entry keeps the default 0. Example: createFile(3, 0,
		// 0.5) writes "file":{"code":0,"count":3,"rate":0.5}, with size dropped because it is not
		// positive.
		writer.name("code").value(code);
		if (icon != null) {
			writer.name("icon").value(icon);
		}
		
		if (text != null) {
			writer.name("text").value(text);			
		}
		
		if (0 < count) {
			writer.name("count").value(count);
		}
		
		if (0 < size) {
			writer.name("size").value(size);						
		}
		
		if (0 < rate) {
			writer.name("rate").value(rate);	
		}
		
		writer.endObject();		
	}
	
	public static MenuEntry createWarning(int code, String icon, String name)
	{
		MenuEntry e = new MenuEntry();
		e.kind = "warn";
		e.code = code;
		e.icon = icon;
		e.text = name;
		
		return e;
	}
	
	public static MenuEntry createFile(int count, long size, double rate)
	{
		MenuEntry e = new MenuEntry();
		e.kind = "file";
		e.count = count;
		e.size = size;
		e.rate = rate;
		
		return e;
	}

	public void reset() {

	}		
}

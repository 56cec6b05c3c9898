/*
 * Serializes the side-menu definition into a "menu" JSON object, while reading accepts an object
 * but keeps nothing from it. Instances come only from create, which takes the items from
 * SideMenu.getMenus() and keeps the LocaleStrings that writeTo uses to turn each item's title
 * resource into text.
 */
package com.evletor.rfm.json;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.evletor.rfm.item.LocaleStrings;
import com.evletor.rfm.item.SideMenu;

import java.io.IOException;

public class MenuConfig {

	public LocaleStrings resolver;

	public SideMenu.MenuItem2[] items;

	private MenuConfig(LocaleStrings resolver) {

		this.resolver = resolver;
	}
	
	/**
	 * Skips every value of the object; nothing is read.
	 * 
	 * @param reader
	 * @throws IOException
	 */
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

	/**
	 * write sidemenu from static sidemenu definition
	 * 
	 * @param writer
	 * @throws IOException
	 */
	public void writeTo(JsonWriter writer) throws IOException {
		
		// This writes a member name first, so the caller must already have an object open; items
		// must be set, which create guarantees.
		writer.name("menu");
		writer.beginObject() ;
		
		writer.name("grid").value(5L);
		writer.name("list") ;
		writer.beginArray() ;
		
		// Each item becomes one object, in array order. The title is resolved through resolver at
		// write time, so the text follows that resolver's strings.
		for(SideMenu.MenuItem2 i: items) {
			
			writer.beginObject() ;
			
			writer.name("tag").value(i.shortcut);
			writer.name("menu").value(i.key);
			writer.name("path").value(i.path);
			writer.name("name").value(resolver.getString(i.titleRes));

			writer.name("icons") ;
			writer.beginObject();
			writer.name("active").value(i.iconActive);
			writer.name("inactive").value(i.iconInactive) ;
			writer.endObject();

			writer.name("grid").value(i.browsable);
			writer.name("album").value(i.searchable);
			writer.name("down").value(i.hideable) ;
			writer.name("sort").value(i.sortBy);

			writer.endObject();
		}
		
		writer.endArray() ;
		
		writer.endObject();		
	}

	/**
	 * This is the only way to get an instance, because the constructor is private.
	 */
	public static MenuConfig create(LocaleStrings resolver) {
		
		MenuConfig t = new MenuConfig(resolver);
		t.items = SideMenu.getMenus() ;
		
		return t;
	}

	public void reset() {

	}
}

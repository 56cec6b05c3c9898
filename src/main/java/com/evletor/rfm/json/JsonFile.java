/*
 * Builds the JSON directory listings that the file-manager pages request, and reads back item
 * selections sent by a client. The static open and openNode methods create a JsonFile and fill it.
 * populatePath or expandNode works out the section from a path or a parsed request, then calls an
 * add helper that turns files, albums, apps, favorites, shares or history entries into Items.
 * writeTo then serialises the fields and items into a "file" object, nested family members
 * included. readFrom is the inbound direction: it parses a request object whose selected entries
 * later drive expandNode.
 */
package com.evletor.rfm.json;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaAlbum;
import com.evletor.rfm.adaptive.Comparators;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.AlbumItem;
import com.evletor.rfm.item.ApkItem;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.FavoriteTable;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.Item.ItemKind;
import com.evletor.rfm.item.LocaleStrings;
import com.evletor.rfm.item.MenuItem2;
import com.evletor.rfm.item.NullItem;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.item.SideMenu.Section;
import com.evletor.rfm.cache.ItemCache;
import com.evletor.rfm.server.StorageManager;

import app.logging.RemoteLogger;
import app.util.FileUtils;
import app.util.PackageUtils;
import app.util.PackageUtils.InstalledApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class JsonFile
{
	/**
	 * Ordinal into SideMenu.Section; writeTo and expandNode use it as an index into
	 * Section.values(), so it must stay within that range.
	 */
	public int menu;
	public boolean home;
	public String path;
	public String name;
	public boolean back;
	public boolean media;
	/**
	 * Share options copied from a ShareRecord when a guest opens a share; written as "opt" only
	 * when set.
	 */
	private String opt;
	public long timestamp;
	/**
	 * Tri-state flag: -1 means not applicable, and 0 or 1 says whether the listed path is a
	 * favorite.
	 */
	private int favor;
	/**
	 * Tri-state like favor, but it also gates the per-item flags in writeTo: only when it is above
	 * -1 does each item get its own "favor" and "share" values.
	 */
	public int share;
	/**
	 * Set only for the home page, with seven slots; a slot left null because its home preference
	 * is off is skipped on output.
	 */
	private JsonFile[] family;
	public int count;
	public int size;
	/**
	 * Items are appended in the order the add helpers produce them, which is already sorted;
	 * readFrom appends without clearing, so clear() is needed before reusing an instance.
	 */
	public final List<Item> items = new ArrayList<>();
	private final Context context;

	public JsonFile(Context context)
	{
		this.context = context;
	}

	// Only entries flagged with "select" are turned into items.
	private Item readItem(JsonReader reader)
			throws IOException
	{
		// Keys that do not match a case are skipped with skipValue, so unknown or nested values in
		// an entry never break the parse.
		String name = null;
		String displayName = null;
		String key = null;
		String parentPath = null;
		boolean hidden = false;

		reader.beginObject();
		while (reader.hasNext())
		{
			switch (reader.nextName())
			{
				case "name":
					name = reader.nextString();
					break;
				case "copy":
					displayName = reader.nextString();
					break;
				case "id":
					key = reader.nextString();
					break;
				case "path":
					parentPath = reader.nextString();
					break;
				case "select":
					hidden = reader.nextBoolean();
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();

		// The placeholder NullItem only carries the identifiers that expandNode needs later,
		// namely key and parentPath; unselected entries return null and readFrom drops them.
		if (hidden)
		{
			NullItem item = new NullItem(false, false);
			item.setLabel(name);
			item.displayName = displayName;
			item.key = key;
			item.parentPath = parentPath;
			item.hidden = true;
			return item;
		}
		else return null;
	}

	public void clear()
	{
		items.clear();
	}

	/**
	 * Expects the reader to be positioned at the start of an object. Of the top-level values only
	 * menu, path, size and list are kept, and a missing key leaves the field at its prior value.
	 */
	public void readFrom(final JsonReader reader)
			throws IOException
	{
		reader.beginObject();
		while (reader.hasNext())
		{
			switch (reader.nextName())
			{
				case "menu":
					menu = reader.nextInt();
					break;
				case "path":
					path = reader.nextString();
					break;
				case "size":
					size = reader.nextInt();
					break;
				case "list":
					reader.beginArray();
					while (reader.hasNext())
					{
						Item item = readItem(reader);
						if (item != null) items.add(item);
					}
					reader.endArray();
					break;
				default:
					reader.skipValue();
					break;
			} // switch
		}
		reader.endObject();
	}

	/**
	 * The caller must already have an open JSON object, because this writes a "file" name before
	 * its own object; family members rely on this and are wrapped the same way.
	 */
	public void writeTo(final JsonWriter writer)
			throws IOException
	{
		writer.name("file");
		writer.beginObject();
		writer.name("menu").value(menu);
		writer.name("home").value(home);
		// Ensures a trailing slash, so "/sdcard" is written as "/sdcard/" while "/" stays "/".
		writer.name("path").value(path + (path.endsWith("/") ? "" : "/"));
		writer.name("name").value(name);
		writer.name("back").value(back);

		if (media)
			writer.name("media").value(true);

		if (opt != null)
			writer.name("opt").value(opt);

		if (0 < timestamp)
			writer.name("timestamp").value(timestamp);

		// The page-level flags are always written, including -1 for pages where they do not apply.
		writer.name("favor").value(favor);

		writer.name("share").value(share);

		// Null entries are skipped here and in the "data" array below, so both arrays keep the
		// same length and order for the client.
		writer.name("list");
		writer.beginArray();
		for (Item item : items)
		{
			if (item == null)
				continue;

			writer.beginObject();

			if (item.getMode() != null)
				writer.name("auth").value(item.getMode());

			// A zero or negative date means unknown and is omitted; favorites and shares clear it
			// to 0 deliberately, so their entries never carry a date.
			if (0 < item.dateModified)
				writer.name("date").value(StorageManager.formatDateTime(item.dateModified));

			// A size of -1 means unknown, so 0 is still written for empty files.
			if (-1 < item.getSize())
				writer.name("size").value(item.getSize());

			if (item.enabled)
				writer.name("load").value(true);

			if (0 < item.getDuration())
				writer.name("duration").value(item.getDuration());

			if (item.getTitle() != null)
				writer.name("mime").value(item.getTitle());

			if (item.getSubtitle() != null)
				writer.name("type").value(item.getSubtitle());

			switch (item.kind)
			{
				case ALBUM:
					// Slots 1 and 2 of the icon paths hold extra album preview images; slot 0 is
					// handled after the switch as "icon".
					if (item.paths.paths[1] != null)
						writer.name("icon2").value(item.paths.paths[1]);

					if (item.paths.paths[2] != null)
						writer.name("icon3").value(item.paths.paths[2]);

					writer.name("album").value(true);

					if (-1 < item.itemCount)
						writer.name("count").value(item.itemCount);
					break;
				case FILE:
					String name = item.getDisplayName();
					if ((name != null) && !name.isEmpty())
						writer.name("name").value(item.getDisplayName());

					final String path = item.typeLabel;
					if ((path != null) && !path.isEmpty())
						writer.name("path").value(item.typeLabel);

					// Loading the thumbnail here has a side effect on what is written next: if
					// none is available for a file that is not plain, slot 0 is nulled, so the
					// "icon" key below is dropped for it.
					FileItem.loadThumbnail(context, (FileItem) item, null);
					if (item.getThumbnail() != null)
						writer.name("full").value(true);
					else
					{
						if (!((FileItem) item).plainFile)
							item.paths.paths[0] = null;
					}
					break;
				case APK:
					if (PackageUtils.isSystemApp(((ApkItem) item).info.packageInfo))
						writer.name("system").value(true);
					break;
			}

			// Pages built with share = -1, such as home family members, skip these lookups, so
			// their items carry no favor or share flags.
			if (-1 < share)
			{
				if (FavoriteManager.getInstance().contains(context, item.getPath()))
					writer.name("favor").value(1);
				else writer.name("favor").value(0);

				if (ShareRepository.getInstance().existsByPath(context, item.getPath()))
					writer.name("share").value(1);
				else writer.name("share").value(0);
			}

			if (item.paths.paths[0] != null)
				writer.name("icon").value(item.paths.paths[0]);

			if (item.sourcePath != null)
				writer.name("key").value(item.sourcePath);

			if (item.thumbnailKey != null)
				writer.name("opt").value(item.thumbnailKey);

			if (-1 < item.iconIndex)
				writer.name("menu").value(item.iconIndex);

			if (item.kind == ItemKind.MENU)
				writer.name("side").value(true);

			writer.endObject();
		}
		writer.endArray();

		// The size field on output is always 0, whatever readFrom parsed into it.
		writer.name("size").value(0);

		// Parallel array holding only the identifiers (id, name, path) per item, in the same order
		// as "list"; readItem reads back these same keys.
		writer.name("data");
		writer.beginArray();
		for (Item item : items)
		{
			if (item == null)
				continue;

			writer.beginObject();
			if (item.key != null)
				writer.name("id").value(item.key);

			if (item.getName() != null)
				writer.name("name").value(item.getName());

			if (item.parentPath != null)
				writer.name("path").value(item.parentPath);

			writer.endObject();
		}
		writer.endArray();

		if (family != null)
		{
			// Each member is keyed by its section name in lowercase. With the extra wrapper the
			// shape is {"video":{"file":{...}}}, because the member's writeTo opens its own "file"
			// object.
			writer.name("family");
			writer.beginObject();
			for (JsonFile member : family)
			{
				if (member == null)
					continue;

				writer.name(Section.values()[member.menu].name().toLowerCase(Locale.ENGLISH));
				writer.beginObject();
				member.writeTo(writer);
				writer.endObject();
			}
			writer.endObject();
		}

		// For family members count is the media total or the item count set when they were filled;
		// otherwise it stays at its default of 0.
		writer.name("count").value(count);
		writer.endObject();
	}

	/**
	 * Fills one of the home page's list-style family slots from a StorageManager cache, but only
	 * when the matching home preference is on; otherwise the slot stays null and writeTo skips it.
	 */
	private static void fillSpecial(Context context, JsonFile root, LocaleStrings boost, int index, Section menu)
	{
		ItemCache cache;
		SideMenu.MenuItem2 menuItem = SideMenu.getMenu(menu);
		JsonFile member = null;

		switch (menu)
		{
			case FAVORITE:
				if (PreferenceStore.getInstance().isHomeFavoritesShown(context))
				{
					cache = StorageManager.getInstance().getApps();
					member = new JsonFile(context);
					member.name = boost.getString(menuItem.titleRes);
					// The cache time is passed through so that writeTo emits a "timestamp"
					// whenever it is positive.
					member.timestamp = cache.getTime();
					for (Item item : cache.getItems())
						addItem(member, item);
				}
				break;
			case RECENT:
				if (PreferenceStore.getInstance().isHomeRecentFilesShown(context))
				{
					cache = StorageManager.getInstance().getHistory();
					member = new JsonFile(context);
					member.name = boost.getString(R.string.recent_file_update);
					member.timestamp = cache.getTime();
					for (Item item : cache.getItems())
						addItem(member, item);
				}
				break;
			case APPLICATION:
				if (PreferenceStore.getInstance().isHomeRecentAppsShown(context))
				{
					cache = StorageManager.getInstance().getDownloads();
					member = new JsonFile(context);
					member.name = boost.getString(R.string.recent_app_update);
					member.timestamp = cache.getTime();
					for (Item item : cache.getItems())
						addItem(member, item);
				}
				break;
		}

		if (member != null)
		{
			member.menu = menu.ordinal();
			member.path = menuItem.path;
			member.home = true;
			member.back = false;
			member.favor = -1;
			member.share = -1;
			// count is taken after filling, so NULL-kind items rejected by addItem are not
			// counted.
			member.count = member.items.size();
			root.family[index] = member;
		}
	}

	/**
	 * Sorts the caller's list in place and always clears it in the finally block, so the list is
	 * consumed even when building a FileItem throws.
	 */
	private static void addFiles(Context context, List<File> files, JsonFile root, Comparator<File> comparator)
	{
		if (!files.isEmpty())
		{
			try
			{
				if (comparator != null)
				{
					Collections.sort(files, comparator);
				}
				for (File file : files)
				{
					Item item = new FileItem(context, file, true, false);
					addItem(root, item);
				}
			}
			finally
			{
				files.clear();
			}
		}
	}

	public static JsonFile open(Context context, LocaleStrings boost, String value, String path, boolean preview, boolean ascending, String field, boolean type)
	{
		JsonFile object = new JsonFile(context);
		populatePath(context, boost, value, path, object, preview, ascending, field, type);
		return object;
	}

	/**
	 * Used when a client sends back a selection: node.file holds the parsed request, whose menu
	 * and selected items decide what gets listed.
	 */
	public static JsonFile openNode(Context context, LocaleStrings boost, Report node, boolean preview, boolean ascending, String field, boolean type)
	{
		JsonFile object = new JsonFile(context);
		expandNode(context, boost, node, object, preview, ascending, field, type);
		return object;
	}

	private static void expandNode(Context context, LocaleStrings boost, Report node, JsonFile root, boolean preview, boolean ascending, String field, boolean type)
	{
		Item item;
		final StorageManager manager = StorageManager.getInstance();
		// Assumes node.file.menu is a valid ordinal; a value out of range throws
		// ArrayIndexOutOfBoundsException.
		final Section menu = Section.values()[node.file.menu];

		if (RemoteLogger.isActive())
			RemoteLogger.verbose("JsonFile", "expand: " + menu + " " + node.file.path);

		root.menu = node.file.menu;
		root.path = node.file.path;
		root.name = boost.getString(SideMenu.getMenu(menu).titleRes);

		switch (menu)
		{
			case STORAGE:
			case DOWNLOAD:
				// Selected directories are expanded into their contents with the requested sort,
				// while selected files are added as they are; this yields a flat list of files.
				for (Item block : node.file.items)
				{
					item = manager.resolveEntry(context, node.file.path, block, true, false);
					if (item.isDirectory())
					{
						addFileList(context, item.getFile(), root, preview, true, Comparators.fileComparator(ascending, field));
					}
					else
					{
						addItem(root, item);
					}
				}
				break;
			case FAVORITE:
			case SHARE:
				for (Item block : node.file.items)
				{
					// Favorites and shares are looked up by the parentPath written for them by
					// addFavorites or addShares (section path plus record id), not by key.
					item = manager.createEntry(context, menu, block.parentPath, true, false);
					if (item.isDirectory())
					{
						switch (item.kind)
						{
							case ALBUM:
							case FILE:
							case MENU:
								// Recurses through expandPath with the real target path, so a
								// favorite or share that points at a folder or media category
								// lists its contents.
								JsonFile.expandPath(context, (item.getPath()), root, preview, ascending, field, type);
								break;
							default:
								break;
						}
					}
					else
					{
						addItem(root, item);
					}
				}
				// Restored after the loop, since expandPath only adds items and the page should
				// still report the favorite or share section.
				root.menu = menu.ordinal();
				root.path = node.file.path;
				break;
			case RECENT:
				for (Item block : node.file.items)
				{
					item = manager.resolveEntry(context, node.file.path, block, true, false);
					addItem(root, item);
				}
				break;
			case APPLICATION:
				for (Item block : node.file.items)
				{
					item = manager.resolveEntry(context, node.file.path, block, true, false);
					addItem(root, item);
				}
				break;
			case VIDEO:
			case AUDIO:
			case DOCUMENT:
			case IMAGE:
				// With type set, each selected key is treated as an album and listed in full;
				// otherwise each key is appended to the request path to resolve one file.
				if (type)
				{
					for (Item block : node.file.items)
						addFiles(context, manager.listFiles(context, menu, block.key, preview), root, Comparators.fileComparator(ascending, field));
				}
				else
				{
					for (Item block : node.file.items)
					{
						item = new FileItem(context, new File(manager.resolvePath(context, (node.file.path + block.key))), true, false);
						addItem(root, item);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shorter twin of populatePath: it only adds items to root and leaves its page fields
	 * untouched, which suits merging several targets into one list.
	 */
	private static void expandPath(Context context, String value, JsonFile root, boolean preview, boolean ascending, String field, boolean type)
	{
		final Section menu = SideMenu.getSectionForPath(value);
		final Item item = StorageManager.getInstance().createEntry(context, menu, value, false, false);
		switch (menu)
		{
			case STORAGE:
				switch (item.kind)
				{
					case FILE:
						addFileList(context, item.getFile(), root, preview, true, Comparators.fileComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			case DOWNLOAD:
				switch (item.kind)
				{
					case MENU:
						// allFiles is false for the downloads folder, while storage listings pass
						// true; the flag is handed on to FileUtils.listFiles.
						addFileList(context, FileUtils.downloadsDir, root, preview, false, Comparators.fileComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			case RECENT:
				switch (item.kind)
				{
					case MENU:
						addRecent(root, preview, ascending, field);
						break;
					default:
						break;
				}
				break;
			case APPLICATION:
				switch (item.kind)
				{
					case MENU:
						addApps(context, root, preview, Comparators.shareComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			case VIDEO:
			case AUDIO:
			case DOCUMENT:
			case IMAGE:
				switch (item.kind)
				{
					case MENU:
						addCategory(context, menu, root, preview, type, null, Comparators.mediaComparator(ascending, field), Comparators.fileComparator(ascending, field));
						break;
					case ALBUM:
						addCategory(context, menu, root, preview, type, StorageManager.getFirstSegment(value), Comparators.mediaComparator(ascending, field), Comparators.fileComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The default page fields set first hold for HOME and for a section with nothing to list.
	 * Later branches overwrite them, and favorite and share sub-paths recurse with the resolved
	 * path, so the innermost call's fields win unless the guest branch resets them.
	 */
	private static void populatePath(Context context, LocaleStrings boost, String value, String scope, JsonFile root, boolean preview, boolean ascending, String field, boolean type)
	{
		final FavoriteManager favorites = FavoriteManager.getInstance();
		final ShareRepository shares = ShareRepository.getInstance();
		final StorageManager manager = StorageManager.getInstance();
		final Section menu = SideMenu.getSectionForPath(value);

		root.menu = menu.ordinal();
		root.path = value;
		root.name = boost.getString(SideMenu.getMenu(menu).titleRes);
		root.home = true;
		root.back = false;
		root.favor = -1;
		root.share = -1;
		final Item item = manager.createEntry(context, menu, value, false, false);
		if (RemoteLogger.isActive())
			RemoteLogger.verbose("JsonFile", "make: " + menu + " " + value + " " + item);

		// An unresolvable path leaves an empty page with the defaults above, not an error.
		if (item == null)
		{
			if (RemoteLogger.isActive())
				RemoteLogger.warn("JsonFile", "item=null " + menu + " " + value);
			return;
		}

		switch (menu)
		{
			case HOME:
				JsonFile.fillFamily(context, root, boost);
				break;
			case FAVORITE:
				// Only the section's own root path lists all favorites; a deeper path such as the
				// favorites path plus an id is resolved to its target and listed through
				// recursion.
				if (SideMenu.getMenu(menu).path.equals(value))
				{
					root.favor = (favorites.contains(context, value)) ? 1 : 0;
					root.share = (shares.existsByPath(context, value)) ? 1 : 0;
					JsonFile.addFavorites(context, root, preview, ascending, field);
				}
				else
				{
					switch (item.kind)
					{
						case ALBUM:
						case FILE:
						case MENU:
							JsonFile.populatePath(context, boost, item.getPath(), scope, root, preview, ascending, field, type);
							break;
						default:
							break;
					}
				}
				break;
			case SHARE:
				if (SideMenu.getMenu(menu).path.equals(value))
				{
					root.favor = (favorites.contains(context, value)) ? 1 : 0;
					JsonFile.addShares(context, root, preview, ascending, field, scope);
				}
				else
				{
					switch (item.kind)
					{
						case ALBUM:
						case FILE:
						case MENU:
							JsonFile.populatePath(context, boost, item.getPath(), scope, root, preview, ascending, field, type);
							// With a non-empty scope (a guest), the recursive result keeps its
							// items but the header is rewritten to show the share itself, with a
							// back button and no favor or share controls.
							if (!scope.isEmpty())
							{
								root.menu = menu.ordinal();
								root.path = value;
								root.name = (item.getName());
								root.home = false;
								root.back = true;
								root.favor = -1;
								root.share = -1;
								final String id = StorageManager.getFirstSegment(value);
								ShareRecord record = shares.findById(context, id);
								if (record != null)
								{
									// The share's display name comes from its target entry when
									// that can be opened, and otherwise stays the name of the item
									// resolved from value.
									Item icon = manager.openEntry(context, record.item.path, false, false);
									if (icon != null)
										root.name = icon.getName();
									root.opt = record.item.options;
								}
								if (item.kind == ItemKind.MENU)
								{
									switch (SideMenu.getSectionForPath(item.getPath()))
									{
										case VIDEO:
										case AUDIO:
										case DOCUMENT:
										case IMAGE:
											root.media = true;
											break;
									}
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			case RECENT:
				switch (item.kind)
				{
					case MENU:
						root.favor = (favorites.contains(context, value)) ? 1 : 0;
						root.share = (shares.existsByPath(context, value)) ? 1 : 0;
						JsonFile.addRecent(root, preview, ascending, field);
						break;
					default:
						break;
				}
				break;
			case DOWNLOAD:
				switch (item.kind)
				{
					case MENU:
						root.favor = (favorites.contains(context, value)) ? 1 : 0;
						root.share = (shares.existsByPath(context, value)) ? 1 : 0;
						JsonFile.addFileList(context, FileUtils.downloadsDir, root, preview, false, Comparators.fileComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			case STORAGE:
				switch (item.kind)
				{
					case FILE:
						// home is true only for the storage section's root path, and back is
						// hidden only at "/", so a subfolder gets both the back button and its own
						// name as the title.
						root.home = (SideMenu.getMenu(menu).path.equals(value));
						root.name = (item.getName());
						root.back = (!"/".equals(value));
						root.favor = (favorites.contains(context, value)) ? 1 : 0;
						root.share = (shares.existsByPath(context, value)) ? 1 : 0;
						JsonFile.addFileList(context, item.getFile(), root, preview, true, Comparators.fileComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			case DOCUMENT:
			case VIDEO:
			case AUDIO:
			case IMAGE:
				switch (item.kind)
				{
					case MENU:
						root.home = true;
						root.back = false;
						root.favor = (favorites.contains(context, value)) ? 1 : 0;
						root.share = (shares.existsByPath(context, value)) ? 1 : 0;
						JsonFile.addCategory(context, menu, root, preview, type, null, Comparators.mediaComparator(ascending, field), Comparators.fileComparator(ascending, field));
						break;
					// An album path gets a back button and its album name as the title; the album
					// segment taken from value limits the listing to that album.
					case ALBUM:
						root.home = false;
						root.back = true;
						root.favor = (favorites.contains(context, value)) ? 1 : 0;
						root.share = (shares.existsByPath(context, value)) ? 1 : 0;
						root.name = (item.getName());
						JsonFile.addCategory(context, menu, root, preview, type, StorageManager.getFirstSegment(value), Comparators.mediaComparator(ascending, field), Comparators.fileComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			case APPLICATION:
				switch (item.kind)
				{
					case MENU:
						root.favor = (favorites.contains(context, value)) ? 1 : 0;
						root.share = (shares.existsByPath(context, value)) ? 1 : 0;
						JsonFile.addApps(context, root, preview, Comparators.shareComparator(ascending, field));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Items of kind NULL are dropped, so placeholder or unresolved entries never reach the list
	 * and do not affect count.
	 */
	private static void addItem(JsonFile root, Item item)
	{
		if (item.kind == ItemKind.NULL)
			return;

		root.items.add(item);
	}

	private static void fillFamily(Context context, JsonFile root, LocaleStrings boost)
	{
		// Fixed layout: slots 0-3 are the media categories, which carry only counts, and slots 4-6
		// are the list sections, which may stay null.
		root.family = new JsonFile[7];

		fillFamilyMember(context, root, boost, 0, Section.VIDEO);
		fillFamilyMember(context, root, boost, 1, Section.AUDIO);
		fillFamilyMember(context, root, boost, 2, Section.IMAGE);
		fillFamilyMember(context, root, boost, 3, Section.DOCUMENT);
		fillSpecial(context, root, boost, 4, Section.FAVORITE);
		fillSpecial(context, root, boost, 5, Section.RECENT);
		fillSpecial(context, root, boost, 6, Section.APPLICATION);
	}

	private static void fillFamilyMember(Context context, JsonFile root, LocaleStrings boost, int index, Section menu)
	{
		final StorageManager manager = StorageManager.getInstance();
		final SideMenu.MenuItem2 menuItem = SideMenu.getMenu(menu);

		// Media family members carry no items, only a count from the category's visible size,
		// which keeps the home payload small.
		root.family[index] = new JsonFile(context);
		root.family[index].menu = menu.ordinal();
		root.family[index].path = menuItem.path;
		root.family[index].name = boost.getString(menuItem.titleRes);
		root.family[index].home = true;
		root.family[index].back = false;
		root.family[index].favor = -1;
		root.family[index].share = -1;

		switch (menu)
		{
			case VIDEO:
				root.family[index].count = manager.getVideos().getVisibleSize();
				break;
			case IMAGE:
				root.family[index].count = manager.getImages().getVisibleSize();
				break;
			case DOCUMENT:
				root.family[index].count = manager.getDocuments().getVisibleSize();
				break;
			case AUDIO:
				root.family[index].count = manager.getAudios().getVisibleSize();
				break;
			default:
				break;
		}
	}

	/**
	 * With type set and no album, the category is shown as albums; with an album, that album's
	 * files are shown; without type, every file in the category is shown flat, whatever the path.
	 */
	private static void addCategory(Context context, Section menu, JsonFile root, boolean preview, boolean type, String path, Comparator<MediaAlbum> albumComparator, Comparator<File> fileComparator)
	{
		final StorageManager manager = StorageManager.getInstance();
		if (type)
		{
			if (path == null)
				addMedia(context, manager.getMediaList(menu, preview), root, albumComparator);
			else
				addFiles(context, manager.listFiles(context, menu, path, preview), root, fileComparator);
		}
		else addFiles(context, manager.listFiles(context, menu, null, preview), root, fileComparator);
	}

	private static void addMedia(Context context, List<MediaAlbum> albums, JsonFile root, Comparator<MediaAlbum> comparator)
	{
		if (!albums.isEmpty())
		{
			if (comparator != null)
			{
				Collections.sort(albums, comparator);
			}
			for (MediaAlbum album : albums)
			{
				Item item = new AlbumItem(context, album, true, false);
				addItem(root, item);
			}
		}
	}

	/**
	 * Sorts the list in place and clears it in the finally block after the ApkItems are built, so
	 * it is not kept after the call.
	 */
	private static void addApps(Context context, JsonFile root, boolean preview, Comparator<InstalledApp> comparator)
	{
		List<InstalledApp> list = PackageUtils.listInstalledApps(context, preview);
		try
		{
			if (!list.isEmpty())
			{
				if (comparator != null)
				{
					Collections.sort(list, comparator);
				}
				for (InstalledApp app : list)
				{
					Item item = new ApkItem(app, true, false);
					addItem(root, item);
				}
			}
		}
		finally
		{
			list.clear();
		}
	}

	private static void addFavorites(Context context, JsonFile root, boolean preview, boolean ascending, String field)
	{
		List<FavoriteTable> favorites = FavoriteManager.getInstance().getFavorites(context, preview, ascending, field);
		final StorageManager manager = StorageManager.getInstance();
		try
		{
			for (FavoriteTable favorite : favorites)
			{
				// Favorites whose path no longer opens are skipped. The default branch's continue
				// moves to the next favorite, so only album, menu and file kinds are added.
				Item item = manager.openEntry(context, favorite.item.path, true, false);
				if (item != null)
				{
					switch (item.kind)
					{
						case ALBUM:
						case MENU:
							break;
						case FILE:
							// A favorite that points at the storage root is shown as the storage
							// menu entry rather than as a plain folder.
							if (SideMenu.isMenuPath(Section.STORAGE, favorite.item.path))
							{
								item = new MenuItem2(Section.STORAGE, true, false);
							}
							break;
						default:
							continue;
					}
					item.dateModified = 0;
					// iconIndex is set to the section the target belongs to, and parentPath is
					// rewritten to the favorites path plus the record id, which expandNode later
					// resolves back through createEntry.
					item.iconIndex = SideMenu.getSectionForPath(favorite.item.path).ordinal();
					item.key = null;
					item.parentPath = SideMenu.getMenu(Section.FAVORITE).path + favorite.item.id;
					addItem(root, item);
				}
			}
		}
		finally
		{
			favorites.clear();
		}
	}

	private static void addShares(Context context, JsonFile root, boolean preview, boolean ascending, String field, String scope)
	{
		List<ShareRecord> records = ShareRepository.getInstance().listRecords(context, preview, ascending, field);
		final StorageManager manager = StorageManager.getInstance();
		try
		{
			for (ShareRecord record : records)
			{
				// A guest (non-empty scope) sees only the share it logged in to.
				if (!scope.isEmpty() && !scope.equals(record.item.md5))
					continue;
				Item item = manager.openEntry(context, record.item.path, true, false);
				if (item != null)
				{
					switch (item.kind)
					{
						case ALBUM:
						case FILE:
						case MENU:
							item.dateModified = 0;
							item.key = null;
							item.parentPath = SideMenu.getMenu(Section.SHARE).path + record.item.id;
							// Only the owner view exposes the masked share id and its options,
							// written as "key" and "opt"; guests get a plain share icon and
							// nothing else.
							if (scope.isEmpty())
							{
								item.iconIndex = SideMenu.getSectionForPath(record.item.path).ordinal();
								item.sourcePath = (ShareRepository.maskName(record.item.md5));
								item.thumbnailKey = record.item.options;
							}
							else item.iconIndex = SideMenu.Section.SHARE.ordinal();
							addItem(root, item);
							break;
						default:
							continue;
					}
				}
			}
		}
		finally
		{
			records.clear();
		}
	}

	/**
	 * The history cache does the sorting itself, so no comparator is passed; entries of kind NULL
	 * are still filtered by addItem.
	 */
	private static void addRecent(JsonFile root, boolean preview, boolean ascending, String field)
	{
		for (Item item : StorageManager.getInstance().getHistory().getSortedItems(preview, ascending, field))
			addItem(root, item);
	}

	private static void addFileList(Context context, File path, JsonFile root, boolean preview, boolean allFiles, Comparator<File> comparator)
	{
		// FileUtils.listFiles is given the comparator, so the list arrives sorted; it is cleared
		// in the finally block, even on failure, once the FileItems are built.
		List<File> files = FileUtils.listFiles(path, false, allFiles, true, preview, comparator);
		try
		{
			for (File file : files)
			{
				Item item = new FileItem(context, file, true, false);
				addItem(root, item);
			}
		}
		finally
		{
			files.clear();
		}
	}
}

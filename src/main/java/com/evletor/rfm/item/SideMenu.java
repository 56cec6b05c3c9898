/*
 * Tracks which side-menu section is current and the last path visited in each section. MENUS is a
 * fixed table indexed by Section.ordinal(), and the paths array runs parallel to it, so both must
 * keep the enum's order. setPath maps any path to a section by prefix, remembers it in that
 * section's slot and saves it through PreferenceStore, while setSection switches section and saves
 * that section's remembered path. The status methods combine the current path with ShareRepository
 * and FavoriteManager to decide how the share and favorite actions are shown.
 */
package com.evletor.rfm.item;

import android.content.Context;

import app.logging.RemoteLogger;
import app.util.FileUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;

import java.io.File;

public class SideMenu
{
	/**
	 * Order must match Section, because getMenu, getCurrentMenu and the paths slots all index this
	 * array by ordinal, and indexOfPath tries entries in this order so the first matching prefix
	 * wins.
	 */
	private static final MenuItem2[] MENUS = new MenuItem2[]{
		new MenuItem2(Section.HOME, "<ctrl+0>", R.string.home,
		"Home/", "home",
		"img/ic_menu_home_a.png",
		null,
		R.drawable.ic_menu_home_a,
		0,
		false,
		false,
		true,
		SortField.name.name()),
	new MenuItem2(Section.STORAGE, "<ctrl+1>", R.string.storage,
		FileUtils.externalStorageDir.getPath()+"/", "storage",
		"img/ic_menu_storage_a.png",
		"img/ic_menu_storage_i.png",
		R.drawable.ic_menu_storage_a,
		R.drawable.ic_menu_storage_i,
		false,
		false,
		true,
		SortField.name.name()),
	new MenuItem2(Section.VIDEO, "<ctrl+2>", R.string.video,
		"Video/", "video",
		"img/ic_menu_video_a.png",
		"img/ic_menu_video_i.png",
		R.drawable.ic_menu_video_a,
		R.drawable.ic_menu_video_i,
		true,
		true,
		true,
		SortField.name.name()),
	new MenuItem2(Section.AUDIO, "<ctrl+3>", R.string.audio,
		"Audio/", "audio",
		"img/ic_menu_audio_a.png",
		"img/ic_menu_audio_i.png",
		R.drawable.ic_menu_audio_a,
		R.drawable.ic_menu_audio_i,
		true,
		true,
		true,
		SortField.name.name()),
	new MenuItem2(Section.IMAGE, "<ctrl+4>", R.string.images,
		"Image/", "image",
		"img/ic_menu_image_a.png",
		"img/ic_menu_image_i.png",
		R.drawable.ic_menu_image_a,
		R.drawable.ic_menu_image_i,
		true,
		true,
		true,
		SortField.name.name()),
	new MenuItem2(Section.DOCUMENT, "<ctrl+5>", R.string.documents,
		"Document/", "files",
		"img/ic_menu_document_a.png",
		"img/ic_menu_document_i.png",
		R.drawable.ic_menu_document_a,
		R.drawable.ic_menu_document_i,
		true,
		true,
		true,
		SortField.name.name()),
	new MenuItem2(Section.APPLICATION, "<ctrl+6>", R.string.apps,
		"Application/", "app",
		"img/ic_menu_application_a.png",
		"img/ic_menu_application_i.png",
		R.drawable.ic_menu_application_a,
		0,
		true,
		false,
		false,
		SortField.time.name()),
	new MenuItem2(Section.DOWNLOAD, "<ctrl+7>", R.string.downloads,
	 	"Download/", "down",
		"img/ic_menu_download_a.png",
		"img/ic_menu_download_i.png",
		R.drawable.ic_menu_download_a,
		0,
		false,
		false,
		false,
		SortField.time.name()),
	new MenuItem2(Section.RECENT, "<ctrl+8>", R.string.recent,
		"Recent/", "recent",
		"img/ic_menu_recent_a.png",
		"img/ic_menu_recent_i.png",
		R.drawable.ic_menu_recent_a,
		0,
		false,
		false,
		false,
		SortField.time.name()),
	new MenuItem2(Section.FAVORITE, "<ctrl+9>", R.string.favorites,
		"Favorite/", "favor",
		"img/ic_menu_favorite_a.png",
		"img/ic_menu_favorite_i.png",
		R.drawable.ic_menu_favorite_a,
		R.drawable.ic_menu_favorite_i,
		false,
		false,
		true,
		SortField.name.name()),
	new MenuItem2(Section.SHARE, "", R.string.shares,
		"Share/", "share",
		"img/ic_menu_share_a.png",
		"img/ic_menu_share_i.png",
		R.drawable.ic_menu_share_a,
		R.drawable.ic_menu_share_i,
		false,
		true,
		true,
		SortField.name.name())
	};

	private static SideMenu instance = new SideMenu();
	public static SideMenu getInstance()
	{
		return instance;
	}

	public enum Section
	{
		HOME,
		STORAGE,
		VIDEO,
		AUDIO,
		IMAGE,
		DOCUMENT,
		APPLICATION,
		DOWNLOAD,
		RECENT,
		FAVORITE,
		SHARE
	}

	public enum Visibility
	{
		GONE,
		INACTIVE,
		ACTIVE
	}

	public enum SortField
	{
		name, size, time
	}

	public static class MenuItem2
	{
		public final Section section;
		public final String shortcut;
		public final int titleRes;
		public final String path;
		public final String key;
		public final String iconActive;
		public final String iconInactive;
		public final int iconActiveRes;
		public final int iconInactiveRes;
		public final boolean browsable;
		public final boolean searchable;
		public final boolean hideable;
		public final String sortBy;

		public MenuItem2(Section section, String shortcut, int titleRes, String path, String key, String iconActive, String iconInactive,
			int iconActiveRes, int iconInactiveRes, boolean browsable, boolean searchable, boolean hideable, String sortBy)
		{
			this.section = section;
			this.shortcut = shortcut;
			this.titleRes = titleRes;
			this.path = path;
			this.key = key;
			this.iconActive = iconActive;
			this.iconInactive = iconInactive;
			this.iconActiveRes = iconActiveRes;
			this.iconInactiveRes = iconInactiveRes;
			this.browsable = browsable;
			this.searchable = searchable;
			this.hideable = hideable;
			this.sortBy = sortBy;
		}
	}

	/**
	 * One remembered path per MENUS entry, stored with slashes trimmed and starting as each menu's
	 * root path.
	 */
	private final String[] paths = new String[MENUS.length];
	private Section current = Section.HOME;

	private SideMenu()
	{
		initPaths();
	}

	public static MenuItem2[] getMenus()
	{
		return MENUS;
	}

	private void initPaths()
	{
		for (int i = 0; i < paths.length; i++)
		{
			paths[i] = trimSlashes(MENUS[i].path);
		}
	}
	public void restoreLastPath(Context ctx)
	{
		// Resets every section to its root before applying the saved path, so only the restored
		// section keeps a deeper path.
		initPaths();
		PreferenceStore ps = PreferenceStore.getInstance();
		if(ps.isRestoreLastPathEnabled(ctx)) {
			setPath(ctx, ps.getLastPath(ctx, MENUS[Section.HOME.ordinal()].path));
		}
		else
			setPath(ctx, MENUS[Section.HOME.ordinal()].path);
	}

	public Section getCurrent()
	{
		return current;
	}

	public MenuItem2 getCurrentMenu()
	{
		return MENUS[current.ordinal()];
	}

	public String getCurrentPath()
	{
		return paths[current.ordinal()];
	}

	public String getParentPath()
	{
		String path = getCurrentPath();

		int i = path.lastIndexOf('/');
		// Cuts back to the last slash after dropping one trailing slash: "/sdcard/Music" gives
		// "/sdcard/", "/sdcard" gives "/" and "Video/" gives an empty string, while "/" alone is
		// returned unchanged.
		if (i > 0 || 1 < path.length())
		{
			if (i == path.length() - 1)
			{
				path = path.substring(0, i);
				i = path.lastIndexOf('/');
			}
			
			path = path.substring(0, i + 1);
		}
		return path;
	}

	public boolean canGoUp()
	{
		// In STORAGE the user can go up until the filesystem root "/", and in any other section
		// only until that section's own root path.
		return current == Section.STORAGE
		?
		!paths[current.ordinal()].equals("/")
		:
		!isAtMenuRoot();
	}

	public boolean isAtMenuRoot()
	{
		return isMenuPath(current, paths[current.ordinal()]);
	}

	public static Section getSectionForPath(String path)
	{
		int index = indexOfPath(SideMenu.trimSlashes(path));
		// A path that matches no menu prefix is treated as STORAGE.
		return -1 < index ? MENUS[index].section : Section.STORAGE;
	}

	private static int indexOfPath(String path)
	{
		if (path != null)
		{
			for (int i = 0; i < MENUS.length; i++)
			{
				// This is a prefix test, so "Video/clips" matches the VIDEO entry, and root paths
				// that do not begin with '/' keep their trailing slash through trimSlashes.
				if (path.startsWith(trimSlashes(MENUS[i].path)))
					return i;
			}
		}
		return -1;
	}

	static String trimSlashes(String path)
	{
		// Drops one trailing slash only from absolute paths longer than "/", so "/sdcard/" becomes
		// "/sdcard" while "/" and "Video/" stay as they are. The path must be non-null and
		// non-empty, since charAt(0) is read first.
		return
			path.charAt(0) == '/' &&
			1 < path.length() &&
			path.charAt(path.length() - 1) == '/' ?
			path.substring(0, path.length() - 1) : path;
	}
	
	public Visibility getShareStatus(Context ctx)
	{
		// GONE on HOME and SHARE; elsewhere ACTIVE when a share record exists for the current path
		// and INACTIVE otherwise, with a database query on each call.
		return
			Section.HOME == current ||
			Section.SHARE == current
			?
			Visibility.GONE :
			ShareRepository.getInstance().existsByPath(ctx, getCurrentPath())
			?
			Visibility.ACTIVE : Visibility.INACTIVE;
	}

	public Visibility getFavoriteStatus(Context ctx)
	{
		// Unlike the share status, only HOME hides the favorite action.
		return
			Section.HOME == current ?
			Visibility.GONE :
			FavoriteManager.getInstance().contains(ctx, getCurrentPath())
			?
			Visibility.ACTIVE : Visibility.INACTIVE;
	}

	public void setPath(Context ctx, String path)
	{
		path = trimSlashes(path);

		int i = indexOfPath(path);
		if (-1 < i)
		{
			current = MENUS[i].section;
			if (RemoteLogger.isActive())
				RemoteLogger.verbose("SideMenu", "set path: " + i + " " + current + " " + path);
		}
		else
		{
			// For a path outside every menu prefix, an absolute one is kept under STORAGE and
			// anything else is replaced by the home root.
			if (path != null && path.startsWith("/"))
			{
				//absolute path outside the menu sections
				current = Section.STORAGE;
				if (RemoteLogger.isActive())
					RemoteLogger.verbose("SideMenu", "set path: " + i + " " + current + " " + path);
			}
			else
			{
				//unknown path, fall back to home
				if(RemoteLogger.isActive())
					RemoteLogger.warn("SideMenu", "set path: " + i + " " + current + " " + path);
				current = Section.HOME;
				path = trimSlashes(MENUS[current.ordinal()].path);
			}
		}
		// The final path, possibly the home root, goes into the chosen section's slot and is saved
		// as the last path for restoreLastPath.
		paths[current.ordinal()] = path;
		PreferenceStore.getInstance().setLastPath(ctx, path);
	}

	public void setSection(Context ctx, Section section)
	{
		// Selecting the current section again changes nothing and writes no preference.
		if (current != section)
		{
			if (RemoteLogger.isActive())
				RemoteLogger.verbose("SideMenu", "update: " + current + " " + section);
			current = section;
			PreferenceStore.getInstance().setLastPath(ctx, paths[section.ordinal()]);
		}
	}

	public File getCurrentFile()
	{
		return new File(getCurrentPath());
	}

	public boolean isCurrentPath(String path)
	{
		return getCurrentPath().equals(path);
	}

	public static boolean isMenuPath(Section section, String path)
	{
		// Both sides go through trimSlashes, so "/sdcard/" and "/sdcard" count as the same root.
		return trimSlashes(MENUS[section.ordinal()].path).equals(trimSlashes(path));
	}

	public static MenuItem2 getMenu(Section section)
	{
		return MENUS[section.ordinal()];
	}
}

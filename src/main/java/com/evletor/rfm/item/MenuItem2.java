/*
 * Presents one side-menu section as a directory-like item whose path, icon and asset come from the
 * SideMenu entry for that section. The label is read once at construction from the current locale,
 * so a later language change does not update it.
 */
package com.evletor.rfm.item;

import androidx.annotation.NonNull;

import java.io.File;

public class MenuItem2 extends Item
{
	public final SideMenu.Section menuItem;
	private String label;

	public MenuItem2(SideMenu.Section menuItem, boolean selectable, boolean clabel)
	{
		super(Item.ItemKind.MENU, selectable, clabel);
		this.menuItem = menuItem;
		label = LocaleManager.getInstance().getCurrent().getString(SideMenu.getMenu(menuItem).titleRes);
		if (paths != null)
			assignMenuTitle(this);
		if (icons != null)
			assignMenuIcon(this);
	}

	@Override
	public File getFile()
	{
		return null;
	}

	@Override
	public long getSize()
	{
		return 0;
	}

	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public boolean isSystem()
	{
		return false;
	}

	@Override
	public boolean isLoadable()
	{
		return true;
	}

	@Override
	public String getMode()
	{
		// Reports full permissions, consistent with isDirectory returning true.
		return "drwx";
	}

	@Override
	public String getPath()
	{
		return SideMenu.getMenu(menuItem).path;
	}

	@Override
	public String getSubtitle()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return label;
	}

	@Override
	public String getDisplayName()
	{
		return getName();
	}

	@Override
	public String toString()
	{
		return "ItemMenu{" + "id=" + menuItem + '}';
	}

	/**
	 * Stores a single icon id, the section's active icon.
	 */
	private static void assignMenuIcon(@NonNull MenuItem2 menuItem)
	{
		final IconIds icons = menuItem.icons;
		icons.ids = new int[1];
		icons.ids[0] = SideMenu.getMenu(menuItem.menuItem).iconActiveRes;
	}

	/**
	 * Sets the single preview path to the section's active icon asset.
	 */
	private static void assignMenuTitle(MenuItem2 menuItem)
	{
		@NonNull final Item.IconPaths iconPaths = menuItem.paths;
		iconPaths.paths = new String[1];
		iconPaths.paths[0] = SideMenu.getMenu(menuItem.menuItem).iconActive;
	}
}

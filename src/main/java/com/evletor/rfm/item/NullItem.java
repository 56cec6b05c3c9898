/*
 * A placeholder item with no path, size, mode or display name. Its name is whatever setLabel last
 * stored, empty by default, and its file is whatever onFile last received.
 */
package com.evletor.rfm.item;

import java.io.File;

public class NullItem extends Item
{
	public File file;
	private String label = "";

	public NullItem(boolean selectable, boolean clabel)
	{
		super(Item.ItemKind.NULL, selectable, clabel);
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	@Override
	public File getFile()
	{
		return file;
	}

	@Override
	public long getSize()
	{
		return 0;
	}

	@Override
	public boolean isDirectory()
	{
		return false;
	}

	@Override
	public boolean isSystem()
	{
		return false;
	}

	@Override
	public String getPath()
	{
		return null;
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
		return null;
	}

	@Override
	public void onFile(File file)
	{
		this.file = file;
	}

	@Override
	public boolean isLoadable()
	{
		return true;
	}

	@Override
	public String getMode()
	{
		return null;
	}
}

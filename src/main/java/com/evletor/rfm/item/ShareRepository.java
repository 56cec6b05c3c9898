/*
 * Keeps saved shares in a database table through one lazily created DbAdapter and answers lookups
 * by id, path and the md5 column. Each lookup opens a cursor, builds a ShareRecord from its first
 * row and closes the cursor in a finally block. Listing goes through queryInto, which checks every
 * stored path against StorageManager and deletes records whose entry can no longer be opened, so
 * listRecords and purgeMissing both prune the table. Paths are passed through SideMenu.trimSlashes
 * before they are stored or searched.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.database.Cursor;

import app.usage.DbAdapter;
import app.util.CryptoUtils;
import com.evletor.rfm.adaptive.Comparators;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.server.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareRepository
{
	private static ShareRepository instance = new ShareRepository();
	private DbAdapter dbHelper;

	public static ShareRepository getInstance()
	{
		return instance;
	}

	private ShareRepository()
	{
	}

	private Cursor queryAll(Context ctx)
	{
		return getHelper(ctx).queryAll();
	}

	private DbAdapter getHelper(Context context)
	{
		// Created on first use with the application context rather than the caller's, and the
		// ShareRecord passed in supplies the table name, schema and columns.
		if (dbHelper == null)
			dbHelper = new DbAdapter(context.getApplicationContext(), new ShareRecord(), true);
		return dbHelper;
	}

	private Cursor queryById(Context ctx, String id)
	{
		return getHelper(ctx).queryLike(ShareRecord.Column.id.name(), id);
	}
	
	private Cursor queryByMd5(Context ctx, String md5)
	{
		return getHelper(ctx).queryLike(ShareRecord.Column.md5.name(), md5);
	}

    private ShareRecord findByMd5(Context ctx, String path)
    {
        Cursor cursor = queryByMd5(ctx, path);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    return new ShareRecord(cursor);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

	public ShareRecord findById(Context ctx, String id)
	{
		Cursor cursor = queryById(ctx, id);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					return new ShareRecord(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return null;
	}

	public void reset()
	{
	}

	public void removePath(Context ctx, String path)
	{
		ShareRecord r = findByPath(ctx, path);
		if (r != null)
			getHelper(ctx).deleteEntry(r);
	}

	public void refreshMd5(Context ctx)
	{
		Cursor cursor = queryAll(ctx);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					AuthManager auth = AuthManager.getInstance();
					do
					{
						ShareRecord r = new ShareRecord(cursor);
						// Rebuilds each row's md5 column from its stored password with 1000 rounds
						// of md5Iterated, signed by AuthManager, which is the same derivation
						// addRecord uses.
						r.item.md5 = auth.sign(CryptoUtils.md5Iterated(r.item.password, 1000));
						getHelper(ctx).updateEntry(r);
					}
					while(cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
			}
		}
	}

	public ShareRecord findByPath(Context ctx, String path)
	{
		Cursor cursor = getHelper(ctx).queryLike(ShareRecord.Column.path.name(), SideMenu.trimSlashes(path));
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					return new ShareRecord(cursor);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return null;
	}

	public void purgeMissing(Context ctx)
	{
		queryInto(ctx, null, false, false, null);
	}

	public List<ShareRecord> listRecords(Context ctx, boolean showHidden, boolean descending, String sort)
	{
		List<ShareRecord> items = new ArrayList<ShareRecord>();
		queryInto(ctx, items, showHidden, descending, sort);
		return items;
	}

	/**
	 * Loads all records into the target list, deleting those whose entry can no longer be loaded.
	 */
	private void queryInto(Context ctx, List<ShareRecord> target, boolean showHidden, boolean descending, String sort)
	{
		Cursor cursor = queryAll(ctx);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					StorageManager storage = StorageManager.getInstance();
					do
					{
						ShareRecord f = new ShareRecord(cursor);
						Item entry = storage.openEntry(ctx, f.item.path, false, false);
						// An entry that is null or not loadable is deleted from the table, while
						// loadable system entries are kept but listed only when showHidden is set.
						if(entry != null && entry.isLoadable()) {
							if (showHidden || !entry.isSystem())
							{
								// A null target means the call only prunes missing entries, as
								// purgeMissing does.
								if (target != null)
									target.add(f);
							}
						}
						else {
                            deleteRecord(ctx, f);
                        }
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
				// Sorting runs after the cursor is closed and only when there are results and a
				// sort field was given, otherwise the list keeps cursor order.
				if (target != null && !target.isEmpty() && sort != null)
					Collections.sort(target, Comparators.entryComparator(descending, sort));
			}
		}
	}

	public static String maskName(String path)
	{
		// Keeps the first three characters and appends "*", so "movie.mp4" gives "mov*", while
		// null or a name of three characters or fewer is returned as is.
		return (path == null || 3 >= path.length()) ? path : path.substring(0, 3) + "*";
	}

	public boolean containsMd5(Context ctx, String passwordMd5)
	{
		return findByMd5(ctx, passwordMd5) != null;
	}

	public void addRecord(Context ctx, String path, String password, String options)
	{
		// Does nothing when a record for the path already exists or when the path cannot be opened
		// as an entry.
		if(!existsByPath(ctx, path)) {
			path = SideMenu.trimSlashes(path);
			AuthManager auth = AuthManager.getInstance();
			Item entry = StorageManager.getInstance().openEntry(ctx, path, false, false);
			if (entry == null)
				return;
			// The id hashes the path together with the current time, so removing and re-adding a
			// path gives a new id.
			getHelper(ctx).insertEntry(new ShareRecord(
					entry.getSize(),
					entry.getName(),
					CryptoUtils.md5Iterated(path + System.currentTimeMillis(), 0),
					path,
					options,
					password,
					auth.sign(CryptoUtils.md5Iterated(password, 1000))));
		}
	}

	public boolean existsByPath(Context ctx, String path)
	{
		return findByPath(ctx, path) != null;
	}

	public void deleteRecord(Context ctx, ShareRecord r)
	{
		getHelper(ctx).deleteEntry(r);
	}
}

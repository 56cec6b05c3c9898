/*
 * Runs file operations on a shared clipboard and shows each running operation as a row in a
 * collapsible message box. The operations are archive, unarchive, delete, copy, move, rename and
 * share. The archive, unarchive, delete, paste and move paths first ask runOperation whether the
 * storage planner blocks them. They then hand a copy of the clipboard to the spare last row
 * through takeRow and start the matching StorageAction call through showRow. The rows list always
 * ends with one unused spare row; removeRow counts finished rows and, once only the spare is left,
 * collapses the box and shrinks the list back to it. The expanded flag is shared by toggle,
 * showRow, reset and the delayed hide, and decides whether busy rows animate in or out.
 */
package com.evletor.rfm.message;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.task.ClipCallback;
import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.adaptive.DelegatingAlbumList;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.view.dialog.ConfirmDialog;
import com.evletor.rfm.view.dialog.RenameDialog;
import com.evletor.rfm.view.dialog.WarningDialog;
import com.evletor.rfm.view.storage.StorageAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageBox
{

	/**
	 * True while the box is meant to be shown; toggle flips it, showRow sets it, reset clears it,
	 * and the delayed hide in toggle reads it again.
	 */
	private boolean expanded;

	private final ViewGroup messageBox, messageContainer;
	private final View contentView, bar, messageTab;
	/**
	 * Taken from the message_height dimension resource and passed to every new MessageView.
	 */
	private final float messageHeight;

	/**
	 * Rows in creation order; the last element is always the spare row that takeRow hands out
	 * next, and finished rows stay here until removeRow shrinks the list.
	 */
	private final List<MessageView> rows = new ArrayList<>();
	private final StorageAction storageAction;
	private final MainActivity activity;
	private final Clipboard clipboard = new Clipboard();
	/**
	 * Rows finished since the list was last shrunk; rows.size() minus this is the number of live
	 * rows, the spare included.
	 */
	private int removeCount;
	private final String tag = "MessageBox@" + Integer.toHexString(hashCode());

	/**
	 * Starts with the box hidden and one spare row; the box, its container, the tab and the bar
	 * each toggle the box when tapped.
	 */
	public MessageBox(MainActivity mainActivity, View rootView, View contentView, View bar) {
		activity = mainActivity;
		storageAction = new StorageAction(mainActivity);
		messageHeight = mainActivity.getResources().getDimension(R.dimen.message_height);
		this.contentView = contentView;
		this.bar = bar;

		messageBox = rootView.findViewById(R.id.layoutMessageBox);
		messageBox.setVisibility(View.INVISIBLE);
		messageContainer = rootView.findViewById(R.id.layoutMessageContainer);
		messageBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		messageContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				toggle();
			}
		});

		messageTab = rootView.findViewById(R.id.layoutMessageTab);
		messageTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		bar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				toggle();
			}
		});

		addRow();
		updateTheme();
	}

	private void addRow() {
		final MessageView row = new MessageView(activity, this, messageHeight);
		messageContainer.addView(row.getView());
		// The new row gets its position in rows as index, together with the current removal count.
		row.setIndex(rows.size(), removeCount, true);
		rows.add(row);
	}

	private void reset() {
		expanded = false;
		contentView.setVisibility(View.INVISIBLE);
		messageBox.setVisibility(View.INVISIBLE);
		// Removes every child view except the last one, which is the spare row's view added by the
		// latest addRow.
		if (1 < messageContainer.getChildCount()) {
			messageContainer.removeViews(0, messageContainer.getChildCount() - 1);
		}
	}

	private void toggle() {
		expanded = !expanded;
		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose(tag, "toggle " + expanded);
		}
		if (expanded) {
			messageBox.setVisibility(View.VISIBLE);
		} else {
			// The hide waits 500 ms, the same as the row animation, and is skipped if the box was
			// expanded again meanwhile; collapsing and re-expanding within 300 ms leaves it
			// visible.
			AppLauncher.getInstance().mainHandler.postDelayed(new BackgroundTask()
			{
				@Override
				protected void execute() {
					if (! expanded) {
						messageBox.setVisibility(View.INVISIBLE);
					}
				}
			}, 500);
		}
		// Only rows reporting busy are animated in or out to match the new state.
		for (MessageView row : rows) {
			if (row.isBusy()) {
				if (expanded) {
					row.showAnimated(500, null);
				} else {
					row.hideAnimated(500, null);
				}
			}
		}
	}

	public void archive() {
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.drawable.ic_option_archive_w);
		describeSelection(clipboard.getItems(), dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface content) {
				if (dialog.isConfirmed()) {
					// Read when the dialog closes, so the destination is the folder shown at
					// confirmation time.
					final File todoDest = SideMenu.getInstance().getCurrentFile();
					// a blocked operation leaves the clipboard as it is
					if (runOperation("z", clipboard.getItems(), null, todoDest)) {
						return;
					}
					// takeRow copies the clipboard into the row before the clear at the end of
					// this listener, so the row keeps its items.
					final MessageView row = takeRow(clipboard);
					describeSelection(row.getListener().getItems(), row);
					row.setTopRightButton(R.drawable.ic_option_archive_w, null);
					// Each row's condition clears its busy state and reports true.
					row.setCondition(new MessageView.Condition()
					{
						@Override
						public boolean check() {
							row.clearBusy();
							return true;
						}
					});
					showRow(row, new MessageView.Completion()
					{
						@Override
						public void complete() {
							storageAction.zip(row, todoDest);
						}
					});
				}
				// Also runs when the dialog was cancelled, so the selection is dropped either way.
				clipboard.clear();
			}
		});
		dialog.show();
	}

	public void hideIfExpanded() {
		if (expanded) {
			toggle();
		}
	}

	public void updateTheme() {
		final int color = ThemeColors.getInstance().getPrimaryColor(activity);
		messageTab.setBackgroundColor(color);
		bar.setBackgroundColor(color);
		for (MessageView row : rows) {
			row.applyColors();
		}
	}

	public boolean handleBack() {
		// With more than one row there is at least one operation row besides the spare: the box is
		// toggled and false returned; with only the spare it returns true and does nothing.
		if (1 < rows.size()) {
			toggle();
			return false;
		}
		return true;
	}

	public void delete() {
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.drawable.ic_option_delete_w);
		describeSelection(clipboard.getItems(), dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface content) {
				if (dialog.isConfirmed()) {
					// Delete passes the clipboard's folder as source and no target, while archive
					// and unarchive pass only the current folder as target.
					if (runOperation("r", clipboard.getItems(), clipboard.getPath(), null)) {
						return;
					}
					final MessageView row = takeRow(clipboard);
					describeSelection(row.getListener().getItems(), row);
					row.setTopRightButton(R.drawable.ic_option_delete_w, null);
					row.setCondition(new MessageView.Condition()
					{
						@Override
						public boolean check() {
							row.clearBusy();
							return true;
						}
					});
					showRow(row, new MessageView.Completion()
					{
						@Override
						public void complete() {
							storageAction.delete(row);
						}
					});
				}
				clipboard.clear();
			}
		});
		dialog.show();
	}

	public void unarchive() {
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.drawable.ic_option_unarchive_w);
		describeSelection(clipboard.getItems(), dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface content) {
				if (dialog.isConfirmed()) {
					final File todoDest = SideMenu.getInstance().getCurrentFile();
					if (runOperation("u", clipboard.getItems(), null, todoDest)) {
						return;
					}
					final MessageView row = takeRow(clipboard);
					describeSelection(row.getListener().getItems(), row);
					row.setTopRightButton(R.drawable.ic_option_unarchive_w, null);
					row.setCondition(new MessageView.Condition()
					{
						@Override
						public boolean check() {
							row.clearBusy();
							return true;
						}
					});
					showRow(row, new MessageView.Completion()
					{
						@Override
						public void complete() {
							storageAction.unzip(row, todoDest);
						}
					});
				}
				clipboard.clear();
			}
		});
		dialog.show();
	}

	public ViewGroup getMessageContainer() {
		return messageContainer;
	}

	public void move(final ClipCallback callback) {
		final File source = clipboard.getPath();
		final File target = SideMenu.getInstance().getCurrentFile();
		if (! runOperation("m", clipboard.getItems(), source, target)) {
			// A move into the clipboard's own folder does nothing, and so does a selection for
			// which checkRecursive returns true.
			if (! target.equals(source)) {
				if (! storageAction.checkRecursive(clipboard.getItems(), target, source)) {
					// The callback counts items whose selected flag is still set after the
					// overwrite confirmation and moves only if one remains; three items all
					// deselected give 0 and nothing runs.
					storageAction.confirmOverwrite(clipboard.getItems(), target, 0, new ClipCallback()
					{
						@Override
						public boolean call(Object... objects) {
							int selected = 0;
							for (Item item : clipboard.getItems()) {
								if (item.selected) {
									selected++;
								}
							}
							if (0 < selected) {
								// cutTo runs first, so the clipboard is already cleared when the
								// caller's callback runs.
								cutTo(target);
								callback.call();
							}
							return false;
						}
					});
				}
			}
		}
	}

	public Clipboard getClipboard() {
		return clipboard;
	}

	// hands the spare last row a copy of the clipboard and adds a new spare row
	private MessageView takeRow(final Clipboard from) {
		final MessageView row = rows.get(rows.size() - 1);
		// A duplicate, so clearing the shared clipboard afterwards leaves the row's items in
		// place.
		row.setListener(from.duplicate());
		addRow();
		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose(tag, "get " + removeCount + " " + rows.size() + " " + messageContainer.getChildCount() + " " + row);
		}
		return row;
	}

	/**
	 * Runs a rename of oldName to newName on a row built from the clipboard, which renameSelected
	 * fills just before calling this.
	 */
	private void editEntry(final File oldName, final File newName) {
		final MessageView row = takeRow(clipboard);
		clipboard.clear();
		describeSelection(row.getListener().getItems(), row);
		row.setTopRightButton(R.drawable.ic_option_edit_w, null);
		row.setCondition(new MessageView.Condition()
		{
			@Override
			public boolean check() {
				row.clearBusy();
				return true;
			}
		});
		showRow(row, new MessageView.Completion()
		{
			@Override
			public void complete() {
				storageAction.rename(row, oldName, newName);
			}
		});
	}

	/**
	 * Expands the box directly rather than through toggle, so no delayed hide is queued. It also
	 * brings the other busy rows into view and gives the completion that starts the storage work
	 * to the row's showThen.
	 */
	private void showRow(final MessageView row, MessageView.Completion completion) {
		expanded = true;
		contentView.setVisibility(View.VISIBLE);
		messageBox.setVisibility(View.VISIBLE);
		for (MessageView next : rows) {
			if (next.isBusy() && next.getIndex() != row.getIndex()) {
				next.showAnimated(500, null);
			}
		}
		row.showThen(completion);
	}

	public void deleteSelected(final DelegatingAlbumList albumList) {
		// Replaces whatever the clipboard held with the current selection, in TEMP mode.
		clipboard.setFromSelection(SideMenu.getInstance().getCurrentFile(), albumList, Clipboard.Mode.TEMP);
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.drawable.ic_option_delete_w);
		describeSelection(clipboard.getItems(), dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface content) {
				if (dialog.isConfirmed()) {
					// This path has no runOperation check; the row's deleteEach call does the
					// work.
					final MessageView row = takeRow(clipboard);
					clipboard.clear();
					describeSelection(row.getListener().getItems(), row);
					row.setTopRightButton(R.drawable.ic_option_delete_w, null);
					row.setCondition(new MessageView.Condition()
					{
						@Override
						public boolean check() {
							row.clearBusy();
							return true;
						}
					});
					showRow(row, new MessageView.Completion()
					{
						@Override
						public void complete() {
							storageAction.deleteEach(row);
						}
					});
				}
			}
		});
		dialog.show();
	}

	public void removeRow(final MessageView view) {
		// Rows after the removed one, excluding the spare in the last slot, get their offsets
		// reset for the current expanded state.
		for (int i = view.getIndex() + 1; i < rows.size() - 1; i++) {
			rows.get(i).resetOffset(expanded);
		}
		removeCount++;
		// Holds the spare row, the last element of rows, which is the one that survives a reset.
		final MessageView firstRow = rows.get(rows.size() - 1);
		// Three rows (two operations plus the spare): the first removal makes removeCount 1 and 3
		// - 1 = 2, so only the spare's offset resets. The second makes 3 - 2 = 1 < 2, so the box
		// resets and rows shrinks to the spare at index 0.
		if (rows.size() - removeCount < 2) {
			reset();
			rows.clear();
			rows.add(firstRow);
			removeCount = 0;
			firstRow.setIndex(0, 0, true);
		} else {
			firstRow.resetOffset(false);
		}
		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose(tag, "remove " + removeCount + " " + rows.size() + " " + messageContainer.getChildCount() + " " + view + " " + firstRow);
		}
	}

	public void paste(final ClipCallback callback) {
		final File source = clipboard.getPath();
		final File target = SideMenu.getInstance().getCurrentFile();
		if (! runOperation("c", clipboard.getItems(), source, target)) {
			// Pasting into the clipboard's own folder selects every item and copies without the
			// recursion or overwrite checks.
			if (target.equals(source)) {
				for (final Item item : clipboard.getItems()) {
					item.selected = true;
				}
				// copyTo leaves the clipboard filled, unlike cutTo, which clears it.
				copyTo(source, target);
				callback.call();
			}
			else {
				if (! storageAction.checkRecursive(clipboard.getItems(), target, source)) {
					storageAction.confirmOverwrite(clipboard.getItems(), target, 0, new ClipCallback()
					{
						@Override
						public boolean call(Object... objects) {
							int selected = 0;
							for (Item item : clipboard.getItems()) {
								if (item.selected) {
									selected++;
								}
							}
							if (0 < selected) {
								copyTo(source, target);
								callback.call();
							}
							return false;
						}
					});
				}
			}
		}
	}

	private void copyTo(final File source, final File target) {
		final MessageView row = takeRow(clipboard);
		describeSelection(row.getListener().getItems(), row);
		row.setTopRightButton(R.drawable.ic_option_copy_w, null);
		row.setCondition(new MessageView.Condition()
		{
			@Override
			public boolean check() {
				row.clearBusy();
				return true;
			}
		});
		showRow(row, new MessageView.Completion()
		{
			@Override
			public void complete() {
				storageAction.copy(row, target, source);
			}
		});
	}

	private void cutTo(final File target) {
		final MessageView row = takeRow(clipboard);
		clipboard.clear();
		describeSelection(row.getListener().getItems(), row);
		row.setTopRightButton(R.drawable.ic_option_cut_w, null);
		row.setCondition(new MessageView.Condition()
		{
			@Override
			public boolean check() {
				row.clearBusy();
				return true;
			}
		});
		showRow(row, new MessageView.Completion()
		{
			@Override
			public void complete() {
				storageAction.moveTo(row, target);
			}
		});
	}

	public void renameSelected(final DelegatingAlbumList albumList) {
		// Only the first selected item gets a rename dialog; the break after show ends the scan.
		int index = 0;
		for (int end = albumList.size(); index < end; index++) {
			if (albumList.isSelected(index)) {
				final RenameDialog dialog = new RenameDialog(activity);
				final Item item = albumList.get(index);
				dialog.setFile(item.getFile());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface content) {
						if (dialog.hasChanges()) {
							// runOperation takes a list, so the single item is wrapped in one that
							// is emptied afterwards even if planning throws.
							final List<Item> todo = new ArrayList<>();
							final boolean blocked;
							try {
								todo.add(item);
								// A rename is planned with the item's parent folder as source and
								// no target.
								blocked = runOperation("n", todo, dialog.getFile().getParentFile(), null);
							} finally {
								todo.clear();
							}
							if (! blocked) {
								final File newName = new File(dialog.getFile().getParentFile(), dialog.getFullName());
								// If the new name already exists, only a warning with a folder or
								// file icon is shown and nothing is renamed.
								if (newName.exists()) {
									final WarningDialog alert = new WarningDialog(activity);
									alert.showWarning(newName.getName(), newName.isDirectory() ? R.drawable.ic_icon_folder_w : R.drawable.ic_icon_file_w, null);
									alert.setOnDismissListener(new DialogInterface.OnDismissListener()
									{
										@Override
										public void onDismiss(DialogInterface content) {
										}
									});
									alert.show();
								} else {
									// The clipboard takes the whole current selection, not only
									// the renamed item; editEntry then copies it into a row and
									// clears it.
									clipboard.setFromSelection(SideMenu.getInstance().getCurrentFile(), albumList, Clipboard.Mode.TEMP);
									final File oldName = dialog.getFile();
									editEntry(oldName, newName);
								}
							}
						}
					}
				});
				dialog.show();
				break;
			}
		}
	}

	public void share(final SideMenu.Section section) {
		final ConfirmDialog dialog = new ConfirmDialog(activity, R.drawable.ic_share_variant_white_24dp);
		describeSelection(clipboard.getItems(), dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface content) {
				if (dialog.isConfirmed()) {
					// The progress view is hidden here only when export returns false; after a
					// successful export it stays shown.
					activity.getProgressView().show();
					try {
						if (! storageAction.export(activity, clipboard.getItems(), section)) {
							final WarningDialog alert = new WarningDialog(activity);
							alert.showWarning(LocaleManager.getInstance().getString(R.string.no_app), R.drawable.ic_icon_no_app, null);
							alert.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface content) {
								}
							});
							alert.show();
							activity.getProgressView().hide();
						}
					} finally {
						clipboard.clear();
					}
				}
			}
		});
		dialog.show();
	}

	// returns true when the operation is blocked, after showing a warning where there is one
	private boolean runOperation(final String type, final List<Item> selected, final File source, final File target) {
		File from = null, to = null;
		// Outside debug mode from and to stay null, so the planner receives only the type and the
		// items; in debug mode each folder is resolved with a trailing '/'.
		if (IntentActions.debugMode) {
			final StorageManager manager = StorageManager.getInstance();
			if (null != source) {
				from = manager.resolveFile(activity, source.getPath() + '/');
			}
			if (null != target) {
				to = manager.resolveFile(activity, target.getPath() + '/');
			}
		}
		final StorageManager.ActionResult todo = StorageManager.getInstance().planActionFor(type, selected, from, to);
		// Any status other than the four cases below falls through and returns true without a
		// warning.
		switch (todo.status) {
			case INSUFFICIENT_STORAGE: {
				final WarningDialog alert = new WarningDialog(activity);
				alert.showWarning(LocaleManager.getInstance().getString(R.string.insufficient_storage), R.drawable.ic_option_storage_w, null);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface content) {
					}
				});
				alert.show();
				return true;
			}
			case INTO_SYSTEM:
			// Both system cases show the name of the file the planner reported.
			case FROM_SYSTEM: {
				final WarningDialog alert = new WarningDialog(activity);
				alert.showWarning(todo.file.getName(), R.drawable.ic_icon_system, null);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface content) {
					}
				});
				alert.show();
				return true;
			}
			case OK: {
				return false;
			}
		}
		return true;
	}

	/**
	 * With one item, sets it as the entry, adds one thumbnail button in folder or file style and
	 * leaves the text unset. With several, it counts files and folders and sums the lengths of
	 * files only.
	 */
	private void describeSelection(final List<Item> selected, final MessageActions actions) {
		String less = "";
		long totalSize = 0;
		int n = 0;
		int m = 0;
		for (final Item item : selected) {
			if (item.isDirectory()) {
				m++;
			} else {
				n++;
				totalSize += item.getFile().length();
			}
			// Checked on every pass but true only for a one-element list, so the loop ends after
			// that item; an empty list changes nothing.
			if (selected.size() == 1) {
				actions.setEntry(item);
				if (item.isDirectory()) {
					actions.addIconTabButton(item.getThumbnail(), null, null);
				} else {
					actions.addIconButton(item.getThumbnail(), null, null);
				}
				break;
			}
		}

		// Two files of 1200 and 300 bytes plus one folder give a file button "2" and a folder
		// button "1". The text is the 1500-byte total formatted with base 1000 and one decimal,
		// then "+" because folder contents are not summed.
		if (1 < selected.size()) {
			if (0 < totalSize) {
				less = "" + StringUtils.formatBytes(totalSize, 1000.0, 1, true);
			}
			if (0 < n) {
				actions.addIconButton(null, "" + n, null);
			}
			if (0 < m) {
				actions.addIconTabButton(null, "" + m, null);
				// When the summed size is zero the text stays empty and gets no "+", as with an
				// all-folder selection.
				if (!less.equals("")) {
					less += "+";
				}
			}
			actions.setText2(less);
		}
	}

	/**
	 * Holds the chosen items, their folder and a mode; getItems returns the live list, and callers
	 * change the selected flags of the items in it.
	 */
	public static class Clipboard
	{

		private final List<Item> items = new ArrayList<>();
		private final String tag = "ClipBoard@" + Integer.toHexString(hashCode());
		private File path;
		private Mode mode = Mode.NONE;

		Clipboard() {
		}

		public void clear() {
			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose(tag, "clear " + toString());
			}
			items.clear();
			path = null;
			mode = Mode.NONE;
		}

		public Clipboard duplicate() {
			final Clipboard other = new Clipboard();
			// setItems copies the list into the new clipboard, so the two lists are independent
			// while the Item objects are shared.
			other.setItems(path, items, mode);
			return other;
		}

		public List<Item> getItems() {
			return items;
		}

		public File getPath() {
			return path;
		}

		public Mode getMode() {
			return mode;
		}

		@Override
		public String toString() {
			return "ClipBoard{" +
					"path=" + path +
					", type=" + mode +
					", size=" + items.size() +
					'}';
		}

		/**
		 * Replaces the contents with the selected entries of albumList, in list order.
		 */
		public void setFromSelection(final File path, final DelegatingAlbumList albumList, final Mode mode) {
			items.clear();
			for (int i = 0, n = albumList.size(); i < n; i++) {
				if (albumList.isSelected(i)) {
					// The planner sizes the items that carry the select flag, as the web's items do.
					albumList.get(i).hidden = true;
					items.add(albumList.get(i));
				}
			}
			// Keeps a new File built from the path string instead of the caller's object.
			this.path = new File(path.getPath());
			this.mode = mode;
			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose(tag, "set " + toString());
			}
		}

		public void setItems(final File path, final List<Item> items, final Mode type) {
			this.items.clear();
			this.items.addAll(items);
			this.path = new File(path.getPath());
			mode = type;
			if (RemoteLogger.isActive()) {
				RemoteLogger.verbose(tag, "copy " + toString());
			}
		}

		/**
		 * clear resets the mode to NONE; the selection-based actions in MessageBox set TEMP.
		 */
		public enum Mode
		{
			NONE, COPY, MOVE, TEMP
		};

	}

}

/*
 * Forwards every SelectionList call to a delegate that can be set or replaced at any time, and
 * answers as an empty list while none is set. With no delegate, reads return -1 for lastIndex, 0
 * for counts and lengths, false for selection checks, and null for items and copies. Selection
 * changes are then ignored.
 */
package com.evletor.rfm.adaptive;

import com.evletor.rfm.item.Item;

/**
 * Delegates to <code>BaseSelectionList</code>, which
 * is instantiated around available data.
 */
public class DelegatingAlbumList implements SelectionList {

	/**
	 * Volatile, so a delegate set on one thread is seen by others without locking.
	 */
	private volatile SelectionList delegate;

	@Override
	public int lastIndex() {
		return delegate == null ? -1 : delegate.lastIndex();
	}

	@Override
	public void selectAll() {
		if(delegate != null) {
			delegate.selectAll();
		}
	}
	
	@Override
	public boolean isAllSelected() {
		return delegate != null && delegate.isAllSelected();
	}

    @Override
	public int selectedCount() {
		return delegate == null ? 0 : delegate.selectedCount();
	}
    
	public SelectionList getDelegate() {
		return delegate;
	}

	/**
	 * Passing null returns the list to its empty behaviour.
	 */
	public void setDelegate(SelectionList sl) {
		delegate = sl;
	}
	
	@Override
	public Item get(int i) {
		return delegate == null ? null : delegate.get(i);
	}

	@Override
	public int length() {
		return delegate == null ? 0 : delegate.length();
	}

	@Override
	public int size() {
		return delegate == null ? 0 : delegate.size();
	}

	@Override
	public SelectionList copySelection(boolean flatten, boolean deep) {
		return delegate == null ? null : delegate.copySelection(flatten, deep);
	}

	@Override
	public void toggle(int i) {
		if(delegate != null) {
			delegate.toggle(i);
		}
	}

	@Override
	public boolean isSelected(int i) {
		return delegate != null && delegate.isSelected(i);
	}

	@Override
	public void clear() {
		if(delegate != null) {
			delegate.clear();
		}
	}

	@Override
	public void setSelected(int i, boolean set) {
		if(delegate != null) {
			delegate.setSelected(i, set);
		}
	}

	@Override
	public void deselect(int i) {
		if(delegate != null) {
			delegate.deselect(i);
		}
	}
	
}

/*
 * Extends an LCDUI List so that each row appended carries a caller-chosen item index, which
 * getSelectedItemIndex returns in place of the row position. Rows must be added through appendItem
 * for row n to keep mapping to itemIndexes[n]; currentIndex is a separate value that is only
 * stored and returned.
 */
package com.cyvalor.mobiletv.midp;

import javax.microedition.lcdui.List;

public final class IndexedList extends List {
	private int[] itemIndexes;
	private int currentIndex = -1;
	
	public IndexedList(final String title, final int listType) {		
		super(title, listType);
		
		// On devices flagged isSonyEricsson8 an explicit select command is attached to every list.
		if(MobiiliTV.isSonyEricsson8)
			addCommand(PlayerCanvas.listSelectCommand);
		
	}		
	
	protected final void setCurrentIndex(final int currentIndex) {
		this.currentIndex = currentIndex;			
	}
	
	protected final int getCurrentIndex() {
		return this.currentIndex;
	}
	
	protected final int getSelectedItemIndex() {
		return itemIndexAt(super.getSelectedIndex());		
	}
	
	private int itemIndexAt(final int index) {
		// Returns -1 while nothing has been appended, or when no row is selected.
		if(itemIndexes != null && index >= 0 && index < itemIndexes.length)
			return itemIndexes[index];
		else
			return -1;
	}
	
	protected final void appendItem(final String label, final int itemIndex) {
		super.append(label, null);
		
		// The array grows by one slot per append by copying the old entries, keeping it the same
		// length as the list.
		if(itemIndexes != null) {						
			int[] temp = new int[itemIndexes.length + 1];
			System.arraycopy(itemIndexes, 0, temp, 0, itemIndexes.length);			
			temp[temp.length - 1] = itemIndex;
			itemIndexes = temp;
		} else {
			itemIndexes = new int[]{itemIndex};
		}		
	}		
}

/*
 * Callback for removing an item, whose position is given as an int array.
 */
package com.velvalor.list_view;

public interface RemoveListener {
	 public void onRemove(int[] which);
	}

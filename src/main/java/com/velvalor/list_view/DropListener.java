/*
 * Callback for a drop, given the from and to positions as int arrays.
 */
package com.velvalor.list_view;

public interface DropListener {
	public void onDrop(int[] from, int[] to);
}

/*
 * Callbacks for a drag in an ExpandableListView: start and stop with the item view, and each move
 * to x/y.
 */
package com.velvalor.list_view;

import android.view.View;
import android.widget.ExpandableListView;

public interface DragListener {

	public void onDrag(int x, int y, ExpandableListView listView);

	public void onStartDrag(View itemView);

	public void onStopDrag(View itemView);

}

/*
 * A drag begins in onInterceptTouchEvent on ACTION_DOWN when the touch falls inside the visible
 * move icon of a non-header row. While it lasts, move events update mDragY and dispatchDraw paints
 * the dragged row again centred on that y. Up or cancel goes to stopDrag, which clears the drag
 * state, tells the drag listener, and on a release either reports a removal when x is off the
 * sides or reports a drop at the row under the finger. toGroupChild turns flat list positions into
 * {group, child} pairs for every listener.
 */
package com.velvalor.list_view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.velvalor.R;

/**
 * An ExpandableListView whose rows are dragged by their move icon. The listeners get {group,
 * child} positions with header rows left out; a group row reports child 0, and a drop below the
 * last row reports the group count. A row released beyond the list's left or right edge is
 * removed instead of dropped.
 */
public class DragNDropListView extends ExpandableListView {
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;

    private View mDragView;
    /**
     * The {group, child} pair where the drag began. It is null whenever no drag is running.
     */
    private int[] mStartPosition;
    /**
     * The finger's y in list coordinates, where the dragged row's centre is drawn.
     */
    private int mDragY;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    /**
     * Takes a plain list adapter as well, since MyListSelectionDialog shares this list's layout:
     * each of its items becomes a group with no children.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        // The anonymous class is an ExpandableListAdapter, so this calls the other setAdapter
        // overload and does not recurse.
        setAdapter(new BaseExpandableListAdapter() {
            {
                // This instance initializer forwards change notices from the plain adapter, so the
                // wrapped list refreshes when the plain data changes.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }
                });
            }

            public int getGroupCount() {
                return adapter.getCount();
            }

            public int getChildrenCount(int group) {
                // Every group has zero children, so the child methods below are never asked for
                // real rows.
                return 0;
            }

            public Object getGroup(int group) {
                return adapter.getItem(group);
            }

            public Object getChild(int group, int child) {
                return null;
            }

            public long getGroupId(int group) {
                return adapter.getItemId(group);
            }

            public long getChildId(int group, int child) {
                return 0;
            }

            public boolean hasStableIds() {
                return adapter.hasStableIds();
            }

            public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
                return adapter.getView(group, convertView, parent);
            }

            public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
                return null;
            }

            public boolean isChildSelectable(int group, int child) {
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming the down here keeps it from the row beneath, and the rest of the gesture then
        // goes to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // A drag starts only in onInterceptTouchEvent, which sees every ACTION_DOWN first.
        if (mDragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            mDragY = y;
            if (mDragListener != null) {
                mDragListener.onDrag(x, y, this);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            stopDrag(x, y, ev.getAction() == MotionEvent.ACTION_UP);
            break;
        }
        // Every event during a drag is consumed, so the list does not scroll or click while a row
        // is dragged.
        return true;
    }

    /**
     * Starts a drag when (x, y) falls on the move icon of a row that is not a header.
     */
    private boolean startDrag(int x, int y) {
        int flat = pointToPosition(x, y);
        // Null for a point outside any row and for header and footer rows, so those never start a
        // drag.
        int[] position = toGroupChild(flat);
        if (position == null) {
            return false;
        }
        // getChildAt counts only visible children, so the flat position is made relative to the
        // first visible one.
        View row = getChildAt(flat - getFirstVisiblePosition());
        View icon = row == null ? null : row.findViewById(R.id.move_icon_customizer_item);
        if (icon == null || icon.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect hit = new Rect();
        icon.getDrawingRect(hit);
        // The drawing rect is in the icon's own coordinates; moving it into the list's coordinates
        // makes it comparable with the touch point.
        offsetDescendantRectToMyCoords(icon, hit);
        if (!hit.contains(x, y)) {
            return false;
        }
        // The row view itself is kept, not a copy, so it still sits in the list and is also
        // painted at the finger.
        mDragView = row;
        mStartPosition = position;
        mDragY = y;
        if (mDragListener != null) {
            mDragListener.onStartDrag(row);
        }
        invalidate();
        return true;
    }

    private void stopDrag(int x, int y, boolean released) {
        View row = mDragView;
        int[] from = mStartPosition;
        // State is cleared before any listener runs, so the invalidate below redraws without the
        // floating row.
        mDragView = null;
        mStartPosition = null;
        if (mDragListener != null) {
            mDragListener.onStopDrag(row);
        }
        invalidate();
        // Cancel only ends the drag; it neither drops nor removes.
        if (!released) {
            return;
        }
        // With a 480-pixel-wide list, releasing at x -5 or x 490 removes the row instead of
        // dropping it.
        if (x < 0 || x > getWidth()) {
            if (mRemoveListener != null) {
                mRemoveListener.onRemove(from);
            }
            return;
        }
        int[] to = toGroupChild(pointToPosition(x, y));
        View last = getChildAt(getChildCount() - 1);
        // Used only when no row is under the finger and it lies at or below the last visible row;
        // with 4 groups this gives {4, 0}.
        if (to == null && last != null && y >= last.getBottom()) {
            to = new int[] { getExpandableListAdapter().getGroupCount(), 0 };
        }
        // A release over a header or in a gap above the last row leaves to null, and nothing is
        // reported.
        if (to != null && mDropListener != null) {
            mDropListener.onDrop(from, to);
        }
    }

    private int[] toGroupChild(int flatPosition) {
        if (flatPosition == INVALID_POSITION) {
            return null;
        }
        long packed = getExpandableListPosition(flatPosition);
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL) {
            return null;
        }
        // getPackedPositionChild gives -1 for a group row; max turns that into child 0.
        return new int[] { getPackedPositionGroup(packed), Math.max(0, getPackedPositionChild(packed)) };
    }

    /**
     * Draws the dragged row where the finger is while the drag lasts.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the dragged row appears above them.
        if (mDragView != null) {
            canvas.save();
            // Centres the row on the finger: an 80-pixel row with mDragY 300 is drawn with its top
            // at 260.
            canvas.translate(0, mDragY - mDragView.getHeight() / 2);
            mDragView.draw(canvas);
            canvas.restore();
        }
    }
}

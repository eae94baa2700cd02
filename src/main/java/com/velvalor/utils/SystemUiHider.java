/*
 * Turns its two flag bits into View system UI flags on the anchor view. hide() always adds
 * SYSTEM_UI_FLAG_LAYOUT_STABLE plus the chosen hide flags, and show() and setup() reset the view
 * to fully visible. hide() and show() tell the listener right after setting the flags, whether or
 * not the bars actually changed, while setup() tells no one.
 */
package com.velvalor.utils;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system UI of an activity through its anchor view, and tells a listener each
 * time. The flags say what hide() takes away: 2 the navigation bar, 4 the status bar.
 */
public class SystemUiHider {
    private static final int FLAG_HIDE_NAVIGATION = 0x2;
    private static final int FLAG_FULLSCREEN = 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final View mAnchorView;
    private final int mFlags;
    /**
     * Optional. With no listener set, hide() and show() still change the flags and skip the
     * notice.
     */
    private OnVisibilityChangeListener mListener;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    private SystemUiHider(View anchorView, int flags) {
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public void setup() {
        // Resets the flags without notifying the listener, unlike show().
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener;
    }

    public void hide() {
        // Flags 6 give stable, hide navigation and fullscreen; flags 0 give only stable, so both
        // bars stay.
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        mAnchorView.setSystemUiVisibility(visibility);
        notifyListener(false);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        notifyListener(true);
    }

    private void notifyListener(boolean visible) {
        if (mListener != null) {
            mListener.onVisibilityChange(visible);
        }
    }
}

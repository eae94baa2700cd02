/*
 * Stand-in for the Amazon mobile ads SDK, which no package registry serves. Ads are not rebuilt:
 * this holds only the members that ProfileActivity calls.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The banner view. loadAd never fetches anything: it tells the listener, on the main thread, that
 * no ad was loaded.
 */
public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad loaded"));
                }
            }
        });
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}

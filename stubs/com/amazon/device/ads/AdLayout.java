/*
 * Placeholder banner whose listener events come only from loadAd and clicks.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdLayout (ad services are not rebuilt): a plain
 * placeholder banner, the word "Ad" on a solid colour, that reports itself loaded to its listener on the main
 * looper, as the SDK does after a load; a click reports the ad expanded. Only the members the app calls.
 */
public class AdLayout extends TextView implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DefaultAdListener mListener;

    public AdLayout(Activity activity) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0xE4, 0x79, 0x11));
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (mListener != null) mListener.onAdExpanded(AdLayout.this);
            }
        });
    }

    public void setListener(DefaultAdListener listener) {
        mListener = listener;
    }

    public boolean loadAd() {
        mHandler.post(new Runnable() {
            @Override public void run() {
                if (mListener != null) mListener.onAdLoaded(AdLayout.this, new AdProperties());
            }
        });
        // Always true, and onAdFailedToLoad is never called, while the SDK reports failed loads.
        return true;
    }
}

/*
 * Placeholder banner whose listener events come only from loadAd and clicks.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (ad services are not rebuilt): a plain
 * placeholder banner, the word "Ad" on a solid colour, that reports itself loaded to its listener on the main
 * looper, as the SDK does after a load; a click reports the ad opened. Only the members the app calls.
 */
public class AdView extends TextView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (mListener != null) mListener.onAdOpened();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * Ignores the request and never reports failure; the SDK fetches an ad and can call
     * onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        mHandler.post(new Runnable() {
            @Override public void run() {
                if (mListener != null) mListener.onAdLoaded();
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}

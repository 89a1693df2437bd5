/*
 * Remembers the banner height seen for each screen width, in a static map shared by all instances.
 * getHeightForWidth never returns less than a 20 dp default, and an unseen width reads as 0, so it
 * gets that default.
 */
package com.fentavik.lib.advertising;

import android.util.SparseIntArray;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.UIHelper;

public class AdHeightKeeper {
    private static SparseIntArray mAdHeightPerScreenWidth = new SparseIntArray();
    private static int mPlaceholderMinHeightDefault = UIHelper.dpToPixels(20);

    public int getHeightForWidth(int screenWidth) {
        int height = mAdHeightPerScreenWidth.get(screenWidth);
        return Math.max(height, mPlaceholderMinHeightDefault);
    }

    public void add(int screenWidth, int adHeight) {
        int screenHeight = UIHelper.getScreenHeight();
        // Only heights above 0 and under a fifth of the screen height are stored; on a 1920 px
        // screen the limit is 383 px. append overwrites an existing width.
        if (adHeight > 0 && adHeight < screenHeight / 5) {
            mAdHeightPerScreenWidth.append(screenWidth, adHeight);

        } else {
            MightyLog.e("The ad banner is requested to be too tall: %spx with screen height: %spx",
                adHeight, screenHeight );
        }
    }

}

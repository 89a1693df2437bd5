/*
 * Process-wide singleton that chooses which ad provider to create and holds a short-lived banner
 * snapshot. setFactory passes the factory's weights to the Shuffler. createProvider takes the
 * Shuffler's current index and asks the factory to build that provider. Until a factory with
 * entries is set, count() is 0 and createProvider returns null.
 */
package com.fentavik.lib.advertising;

import android.graphics.Bitmap;

import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;

import java.util.HashSet;
import java.util.Set;

public class Advertising {
    static final Advertising mInstance = new Advertising();
    final Shuffler mShuffler = new Shuffler();
    Bitmap mSnapshot;
    Timing mSnapshotTiming;
    static final long KEEP_SNAPSHOT_MS = 15 * 1000;
    AdvertisingFactory mFactory = new AdvertisingFactory();
    Set<Bitmap> bunchOfSnapshots = new HashSet<>();

    public static Advertising instance() {
        return mInstance;
    }

    public AdvertisingFactory factory() {
        return mFactory;
    }

    public void setFactory(AdvertisingFactory factory) {
        mFactory = factory;
        // The shuffler keeps a reference to the factory's own list, so keys added to the factory
        // later are seen by the shuffler.
        shuffler().setProbabilities(factory.getProbability());
    }

    public AbsAdsProvider createProvider() {
        AbsAdsProvider provider = null;

        if (factory().count() > 0) {
            // value() does not advance the shuffler, so repeated calls build the same provider
            // until shuffler().next() is called. It returns -1 only when there are no weights.
            int value = shuffler().value();
            if (value >= 0) {
                provider = factory().create(value);

                String providerClassName = provider.getClass().getSimpleName();

                MightyLog.g("Advertising with provider: [%s]", providerClassName);
                String label = providerClassName;
                Analytics.trackAction("Advertising", "Choose SDK", label);
            }
        }
        return provider;
    }

    public Shuffler shuffler() {
        return mShuffler;
    }

    // --- Auxiliary methods ---------------------------------

    public Bitmap getSnapshot() {
        // A snapshot expires 15 s after it was set. It is also dropped when the screen width no
        // longer matches the bitmap width, as after a rotation.
        if (mSnapshot != null && mSnapshotTiming != null && mSnapshotTiming.duration() > KEEP_SNAPSHOT_MS) {
            mSnapshot = null;
            mSnapshotTiming = null;
        }

        if (mSnapshot != null && UIHelper.getScreenWidth() != mSnapshot.getWidth()) {
            mSnapshot = null;
        }

        return mSnapshot;
    }

    public void setSnapshot(Bitmap bmp) {
        mSnapshot = bmp;
        mSnapshotTiming = new Timing();
    }

    public void discardSnapshot() {
        setSnapshot(null);
    }

    public void addPressureSnapshot(Bitmap bmp) {
        // The set keeps each bitmap referenced until clearMemoryPressure empties it; nothing here
        // reads them.
        bunchOfSnapshots.add(bmp);
    }

    public void clearMemoryPressure() {
        bunchOfSnapshots.clear();
    }
}

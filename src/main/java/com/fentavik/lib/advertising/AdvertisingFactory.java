package com.fentavik.lib.advertising;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps keys and weights in parallel lists, so index i names the same provider in both. That index
 * is what Shuffler returns and create(int) maps back to a key. Subclasses override create(String);
 * the base version returns null.
 */
public class AdvertisingFactory {
    protected List<String> mProviderKeys = new ArrayList<>();
    protected List<Integer> mProbability = new ArrayList<>();

    public void add(String key, int probability) {
        // Weights of zero or less are dropped along with their key, which keeps the two lists
        // aligned.
        if (probability > 0) {
            mProviderKeys.add(key);
            mProbability.add(probability);
        }
    }

    public AbsAdsProvider create(int idx) {
        return create(mProviderKeys.get(idx));
    }

    protected AbsAdsProvider create(String key) {
        return null;
    }

    public int count() {
        return mProviderKeys.size();
    }

    public List<Integer> getProbability() {
        return mProbability;
    }
}

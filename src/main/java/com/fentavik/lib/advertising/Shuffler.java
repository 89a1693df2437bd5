package com.fentavik.lib.advertising;

import com.fentavik.grocery.advertising.RandomGenerator;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses a provider index from a list of weights. The first pick draws a random number for each
 * index starting at 0 and takes the first whose weight is at least the draw; if none qualifies it
 * stays at 0. After that, next() steps round-robin and flags the wrap back to 0.
 */
public class Shuffler {
    private List<Integer> mProbabilities = new ArrayList<>();
    int mCurrentValue = -1;
    RandomGenerator mGenerator = new RandomGenerator();
    boolean mStartedOver;

    public void setProbabilities(List<Integer> probs) {
        mProbabilities = probs;
        // Resetting to -1 makes the next value() draw again.
        mCurrentValue = -1;
    }

    public int count() {
        return mProbabilities.size();
    }

    public int value() {
        // Also redraws when the list has shrunk below the current index.
        if (mCurrentValue < 0 || mCurrentValue >= count()) {
            next();
        }
        return mCurrentValue;
    }

    public void next() {
        mStartedOver = false;

        if (count() == 0) {
            mCurrentValue = -1;

        } else if (mCurrentValue < 0) {
            mCurrentValue = 0;

            MightyLog.g("Shuffler Probabilities: %s", mProbabilities);

            int N = count();
            int newValue, probability, random;

            for (int attempt = 0; attempt < N; ++attempt) {
                // mCurrentValue is 0 here, so newValue equals attempt. With weights [30, 70], a
                // draw of 45 rejects index 0 and a draw of 10 then accepts index 1.
                newValue = (mCurrentValue + attempt) % count();
                probability = mProbabilities.get(newValue);
                random = generator().generate();

                MightyLog.g("Shuffler Random: %s", random);

                if (random <= probability) {
                    mCurrentValue = newValue;
                    break;
                }
            }

        } else {
            mCurrentValue++;

            if (mCurrentValue >= count()) {
                mCurrentValue = 0;
                // Set only on the wrap-around step; every call to next() clears it first.
                mStartedOver = true;
            }
        }
    }

    public boolean isStartedOver() {
        return mStartedOver;
    }

    public RandomGenerator generator() {
        return mGenerator;
    }

    public void setRandomGenerator(RandomGenerator mGenerator) {
        this.mGenerator = mGenerator;
    }
}

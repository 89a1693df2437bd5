/*
 * Produces random integers from 1 to 100 inclusive, each equally likely.
 */
package com.fentavik.grocery.advertising;

import java.util.Random;

public class RandomGenerator {

    final Random mRandom = new Random();

    public int generate() {
        return mRandom.nextInt(100) + 1;
    }
}

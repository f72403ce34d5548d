/*
 * Hands out the indices 0 to length - 1 in random order without repeats, like dealing from a
 * shuffled deck: nextIndex walks a shuffled list and builds a new one once it is used up or the
 * requested length changes. Calls to nextIndex hold the object's lock.
 */
package com.syneno.function.adjust;

import com.android.absbase.helper.log.LogHelper;

import java.util.ArrayList;
import java.util.Random;

public class RandomShuffler {

    private static final String TAG = "RandomShuffler";

    private int position;
    private ArrayList<Integer> shuffled;

    synchronized public int nextIndex(int length) {
        // A length of 0 or 1 returns 0 without building a list.
        if (length <= 1) {
            return 0;
        }
        if (shuffled == null || position >= shuffled.size() || shuffled.size() != length) {
            shuffled = createShuffled(length);
            position = 0;
        }
        int result = shuffled.get(position++);
        LogHelper.debug(TAG, "random next: " + result);
        return result;
    }

    private static ArrayList<Integer> createShuffled(int length) {
        ArrayList<Integer> indices = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            indices.add(i);
        }
        Random random = new Random();
        while (length > 0) {
            int index = random.nextInt(length);
            // Each pass moves one of the first length items to the end, so after all passes every
            // index has been moved exactly once.
            indices.add(indices.remove(index));
            length--;
        }
        LogHelper.debug(TAG, "random list: " + indices.toString());
        return indices;
    }
}

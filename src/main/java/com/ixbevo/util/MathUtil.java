package com.ixbevo.util;

import java.util.Random;

/**
 * Random-number helpers sharing one java.util.Random.
 */
public class MathUtil {


    private static Random random = new Random();


    /**
     * Picks a random index for an array of ints, based on each element's chance of being selected
     * with its integer value as its weight
     * e.g. Given the array [1, 2, 3], index 2 will be returned 50% of the time, index 1
     * will be returned 33% of the time, and only 17% will be index 0
     *
     * @param weights The array of ints given as weights
     * @return The index that was selected
     */
    public static int randomIndexWithWeights(int[] weights) {
        // Weights are assumed non-negative; sum is an int and can overflow for large weights.
        if (weights == null || weights.length == 0) return -1;

        final int l = weights.length;
        int sum = 0;
        for (int i = 0; i < l; i++) {
            sum += weights[i];
        }

        // rand falls in 1..sum, so for [1,2,3] index 0 gets 1, index 1 gets 2..3, index 2 gets
        // 4..6; if sum is 0 the loop falls through to 0.
        int rand = (int) (Math.random() * (double) sum) + 1;

        int val = 0;
        for (int i = 0; i < l; i++) {
            val += weights[i];
            if (val >= rand) return i;
        }

        return 0;
    }


    public static int randomInt() {
        return random.nextInt();
    }


    public static int randomInt(int minValue, int maxValue) {
        // Inclusive at both ends: randomInt(1, 6) yields 1 to 6. maxValue below minValue throws.
        return random.nextInt(maxValue - minValue + 1) + minValue;
    }


    public static long randomLong(long v1, long v2) {
        long min = Math.min(v1, v2);
        long max = Math.max(v1, v2);

        // Bounds are inclusive and may come in either order; the abs of the modulo keeps the
        // offset within 0..range-1.
        long range = max - min + 1L;
        return min + Math.abs(random.nextLong() % range);
    }

}

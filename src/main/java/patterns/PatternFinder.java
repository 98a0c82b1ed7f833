package patterns;

import com.google.zxing.NotFoundException;
import com.google.zxing.oned.OneDReader;

/**
 * The scratch arrays are allocated once per instance, and the getters return them without copying.
 * Subclasses therefore reuse and overwrite the same arrays across calls.
 */
public abstract class PatternFinder extends OneDReader {
    private final int[] stateCounts = new int[4];
    private final int[] rawCounts = new int[8];
    private final float[] stateScores = new float[4];
    private final float[] rawScores = new float[4];
    /**
     * Half the length of rawCounts, which is 4.
     */
    private final int[] stateCountsCopy = new int[rawCounts.length / 2];
    private final int[] stateCountsBackup = new int[rawCounts.length / 2];

    protected PatternFinder() {
    }

    /**
     * Only the first counts.length scores are compared, so scores must be at least that long. On
     * ties the lowest index wins.
     */
    protected static void incrementMaxIndex(int[] counts, float[] scores) {
        // highIndex tracks the slot with the largest score seen so far in scores.
        int highIndex = 0;
        float highScore = scores[0];
        for (int i = 1; i < counts.length; i++) {
            if (scores[i] > highScore) {
                highScore = scores[i];
                highIndex = i;
            }
        }
        int[] target = counts;
        int index = highIndex;
        target[index] = target[index] + 1;
    }

    /**
     * On ties the lowest index wins. The chosen count is not floored and can go below zero.
     */
    protected static void decrementMinIndex(int[] counts, float[] scores) {
        // lowIndex tracks the slot with the smallest score seen so far in scores.
        int lowIndex = 0;
        float lowScore = scores[0];
        for (int i = 1; i < counts.length; i++) {
            if (scores[i] < lowScore) {
                lowScore = scores[i];
                lowIndex = i;
            }
        }
        counts[lowIndex] = counts[lowIndex] - 1;
    }

    protected static boolean isCandidate(int[] counts) {
        // Rejected when the share of the first two counts in the total falls
        // outside [0.7916667, 0.89285713], or when the largest count is ten or
        // more times the smallest.
        int totalDarkLightPairs = counts[0] + counts[1];
        // Example: counts {5,5,1,1} give 10/12 ≈ 0.833, which is inside the range. All-zero counts
        // give NaN, which fails both comparisons and is rejected.
        float darkLightRatio = totalDarkLightPairs / (float) ((counts[2] + totalDarkLightPairs) + counts[3]);
        if (!(darkLightRatio >= 0.7916667f && darkLightRatio <= 0.89285713f)) {
            return false;
        }
        int max_bar_count = Integer.MIN_VALUE;
        int min_bar_count = Integer.MAX_VALUE;
        for (int count : counts) {
            if (count > max_bar_count) {
                max_bar_count = count;
            }
            if (count < min_bar_count) {
                min_bar_count = count;
            }
        }
        // Example: {5,5,1,1} gives 5 < 10 and passes. With non-negative counts, a zero smallest
        // count always fails.
        return max_bar_count < min_bar_count * 10;
    }

    /**
     * Returns the first pattern whose variance against counters is below 0.2, not the
     * lowest-scoring one, with 0.45 passed to the scorer. Throws NotFoundException when none qualifies
     * or patterns is empty.
     */
    protected static int bestMatchIndex(int[] counters, int[][] patterns) throws NotFoundException {
        int i = 0;
        while (true) {
            if (i >= patterns.length) {
                throw NotFoundException.getNotFoundInstance();
            } else if (OneDReader.patternMatchVariance(counters, patterns[i], 0.45f) < 0.2f) {
                return i;
            } else {
                i++;
            }
        }
    }

    protected final int[] getRawCounts() {
        return this.rawCounts;
    }

    protected final int[] getStateCounts() {
        return this.stateCounts;
    }

    protected final int[] getStateCountsBackup() {
        return this.stateCountsBackup;
    }

    protected final float[] getRawScores() {
        return this.rawScores;
    }

    protected final int[] getStateCountsCopy() {
        return this.stateCountsCopy;
    }

    protected final float[] getStateScores() {
        return this.stateScores;
    }
}

/**
 * Pure intervals within two octaves.
 * File: Interval.java
 *
 * An interval code holds the ratio N/F as N * 10 + F: the low key's N-th
 * partial meets the high key's F-th partial (two octaves, 4/1, is 41).
 */
public class Interval {
    // {半音数, インターバルN/F}
    private static final int[][] PURE = {
        {3, 65}, {4, 54}, {5, 43}, {7, 32}, {8, 85}, {9, 53},
        {12, 21}, {16, 52}, {17, 83}, {19, 31}, {24, 41}
    };

    /**
     * Returns the code N * 10 + F of a span in semitones, or 0 if it has none.
     */
    public int getIinte(int semitones) {
        return find(semitones, 0, 1);
    }

    /**
     * Returns the span in semitones of an interval code, or 0 if it is unknown.
     */
    public int getIvalue(int inte) {
        return find(inte, 1, 0);
    }

    private int find(int val, int from, int to) {
        for (int[] p : PURE)
            if (p[from] == val)
                return p[to];
        return 0;
    }
}

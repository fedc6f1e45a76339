package app.util;

abstract class IndexMath {
    /**
     * Returns
     * {value - 11} when the value is >= 12;
     * 0 when the value is <= 11.
     */
    static int excessAboveEleven(int i) {
        // 11 gives 0 and 12 gives 1, so the result has no jump.
        return i >= 12 ? i - 11 : 0;
    }

    /**
     * @return the value if it is at most 9, else 0
     */
    static int valueUpToNine(int i) {
        // Negative inputs pass through unchanged.
        return i <= 9 ? i : 0;
    }
}

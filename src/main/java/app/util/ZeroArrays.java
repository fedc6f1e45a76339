package app.util;

abstract class ZeroArrays {
    private static final byte[] zeroBytes = new byte[1024];
    private static final int[] zeroInts = new int[1024];

    // Zeroes length elements starting at fromIndex, copying from the shared zero buffer in chunks.
    static void fillZeroBytes(byte[] array, int fromIndex, int length) {
        int offset = 0;
        // A zero or negative length leaves the array untouched.
        while (offset < length) {
            // Each copy is capped at 1024, the zero buffer's size; a length of 2500 copies 1024,
            // 1024, then 452.
            int partLength = Math.min(offset + 1024, length) - offset;
            System.arraycopy(zeroBytes, 0, array, fromIndex + offset, partLength);
            offset += partLength;
        }
    }

    // Zeroes length elements starting at fromIndex, copying from the shared zero buffer in chunks.
    static void fillZeroInts(int[] array, int fromIndex, int length) {
        int offset = 0;
        while (offset < length) {
            int partLength = Math.min(offset + 1024, length) - offset;
            System.arraycopy(zeroInts, 0, array, fromIndex + offset, partLength);
            offset += partLength;
        }
    }
}

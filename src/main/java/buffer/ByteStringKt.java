/*
 * Hex digit table and parsing, plus a lookup that finds which segment of a SegmentedByteString
 * holds a byte position.
 */
package buffer;

import okio.SegmentedByteString;

public abstract class ByteStringKt {
    public static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * ':' follows '9', and 'g' and 'G' follow 'f' and 'F', so each test is one digit range.
     * Subtracting 'W' (87) or '7' (55) maps letters to 10–15; for example, 'c' gives 99 - 87 = 12.
     */
    public static final int hexDigitToInt(char c) {
        if ('0' <= c && c < ':') {
            return c - '0';
        }
        if ('a' <= c && c < 'g') {
            return c - 'W';
        }
        if ('A' <= c && c < 'G') {
            return c - '7';
        }
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    /**
     * Binary search over the first segment-count directory entries for pos + 1. An equal entry
     * returns its index; otherwise ~((-low) - 1), which equals low, is returned. With entries 3,
     * 7, 10, pos 5 searches for 6 and ends at 1.
     */
    public static final int segmentIndex(SegmentedByteString segmentedByteString, int pos) {
        int key = pos + 1;
        int length = segmentedByteString.getSegments$okio().length;
        int[] directory = segmentedByteString.getDirectory$okio();
        int low = 0;
        int high = length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midValue = directory[mid];
            if (midValue < key) {
                low = mid + 1;
            } else {
                if (midValue <= key) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        // Not found: return the insertion point.
        return ~((-low) - 1);
    }
}

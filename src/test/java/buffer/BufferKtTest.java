/*
 * Tests okio Buffer helpers: option selection with and without reporting truncated input, line
 * reading, hex digit parsing, and finding the segment that holds a given byte of a segmented
 * snapshot.
 */
package buffer;

import static org.junit.Assert.*;

import okio.Buffer;
import okio.ByteString;
import okio.Options;
import okio.SegmentedByteString;

import org.junit.Test;

public class BufferKtTest {
    /**
     * Two options share the prefix "ab", so selection must prefer the longer "abc" when it fits
     * and fall back to "ab" when it does not.
     */
    private static final Options OPTIONS = Options.of(
            ByteString.encodeUtf8("abc"), ByteString.encodeUtf8("ab"), ByteString.encodeUtf8("xyz"));

    private static Buffer buffer(String text) {
        return new Buffer().writeUtf8(text);
    }

    @Test
    public void selectMatchesFallsBackOrReportsTruncation() {
        assertEquals(0, BufferKt.select(buffer("abcq"), OPTIONS, false));
        assertEquals(2, BufferKt.select(buffer("xyz"), OPTIONS, true));
        // For "abx", "abc" fails at x, so the shorter "ab" (index 1) wins.
        assertEquals(1, BufferKt.select(buffer("abx"), OPTIONS, false));
        assertEquals(-1, BufferKt.select(buffer("q"), OPTIONS, false));
        assertEquals(-1, BufferKt.select(buffer("xq"), OPTIONS, true));
        // With the truncation flag set, -2 means the input ended while a longer option could still
        // match: "x" may become "xyz", and below, "ab" may become "abc".
        assertEquals(-2, BufferKt.select(buffer("x"), OPTIONS, true));
        assertEquals(-2, BufferKt.select(buffer("ab"), OPTIONS, true));
        assertEquals(1, BufferKt.select(buffer("ab"), OPTIONS, false));
        assertEquals(-2, BufferKt.select(new Buffer(), OPTIONS, true));
        assertEquals(-1, BufferKt.select(new Buffer(), OPTIONS, false));
    }

    @Test
    public void selectReadsAcrossSegments() throws Exception {
        // The 8191 bytes of padding put "a" at the last byte of the first 8192-byte segment, so
        // "abc" spans two segments.
        Buffer split = buffer("z".repeat(8191) + "abcq");
        split.skip(8191);
        assertEquals(0, BufferKt.select(split, OPTIONS, false));
        // The size is unchanged: select reports the match without consuming it.
        assertEquals(4, split.size());
    }

    @Test
    public void readUtf8LineDropsTheLineEnd() throws Exception {
        Buffer crlf = buffer("ab\r\nrest");
        // The index passed is that of \n; a \r just before it is dropped too.
        assertEquals("ab", BufferKt.readUtf8Line(crlf, crlf.indexOf((byte) '\n')));
        assertEquals("rest", crlf.readUtf8());
        Buffer lf = buffer("ab\nrest");
        assertEquals("ab", BufferKt.readUtf8Line(lf, lf.indexOf((byte) '\n')));
        assertEquals("rest", lf.readUtf8());
    }

    @Test
    public void hexDigitToIntTakesBothCases() {
        assertEquals(0, ByteStringKt.hexDigitToInt('0'));
        assertEquals(9, ByteStringKt.hexDigitToInt('9'));
        assertEquals(10, ByteStringKt.hexDigitToInt('a'));
        assertEquals(15, ByteStringKt.hexDigitToInt('f'));
        assertEquals(10, ByteStringKt.hexDigitToInt('A'));
        assertEquals(15, ByteStringKt.hexDigitToInt('F'));
        assertThrows(IllegalArgumentException.class, () -> ByteStringKt.hexDigitToInt('g'));
    }

    @Test
    public void segmentIndexFindsTheSegmentOfEachPosition() {
        // Three segments of 8192, 8192 and 100 bytes; positions 8191/8192 and 16383/16384 sit on
        // either side of each boundary.
        Buffer buffer = buffer("a".repeat(8192) + "b".repeat(8192) + "c".repeat(100));
        SegmentedByteString snapshot = (SegmentedByteString) buffer.snapshot();
        assertEquals(0, ByteStringKt.segmentIndex(snapshot, 0));
        assertEquals(0, ByteStringKt.segmentIndex(snapshot, 8191));
        assertEquals(1, ByteStringKt.segmentIndex(snapshot, 8192));
        assertEquals(1, ByteStringKt.segmentIndex(snapshot, 16383));
        assertEquals(2, ByteStringKt.segmentIndex(snapshot, 16384));
        assertEquals(2, ByteStringKt.segmentIndex(snapshot, 16483));
    }
}

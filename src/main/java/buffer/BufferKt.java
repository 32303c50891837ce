/*
 * Helpers that work on an okio Buffer. select matches the buffer's leading bytes against the trie
 * of an Options set without consuming anything, following the circular segment list from head.
 * readUtf8Line consumes one line, given the index of its terminating byte. hexDigitBytes holds the
 * lowercase hex digits as bytes, so a nibble value indexes its digit.
 */
package buffer;

import okio.Buffer;
import okio.Options;
import okio.Segment;

import java.io.EOFException;

import kotlin.text.Charsets;

public abstract class BufferKt {
    public static final byte[] hexDigitBytes;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(Charsets.UTF_8);
        hexDigitBytes = bytes;
    }

    /**
     * Returns the index of the option found, or -1 when none matches. When selectTruncated is set
     * and the bytes ran out while a longer option could still match, it returns -2; an empty
     * buffer gives -2 or -1 at once.
     */
    public static final int select(Buffer buffer, Options options, boolean selectTruncated) {
        Segment head = buffer.head;
        if (head == null) {
            return selectTruncated ? -2 : -1;
        }
        byte[] data = head.data;
        int pos = head.pos;
        int limit = head.limit;
        int[] trie = options.getTrie$okio();
        Segment seg = head;
        int result = -1;
        int triePos = 0;
        // Walks the options trie, alternating between scan nodes (negative count) and select nodes.
        navigate:
        while (true) {
            int scanOrSelect = trie[triePos];
            // The second slot of each node is the index of an option that ends here, or -1; it is
            // kept in result as the answer to fall back on if later bytes stop matching.
            int possiblePrefixIndex = trie[triePos + 1];
            triePos += 2;
            if (possiblePrefixIndex != -1) {
                result = possiblePrefixIndex;
            }
            // seg becomes null once reading wraps back to head, meaning every byte has been read;
            // this node's option is still recorded before stopping.
            if (seg == null) {
                break;
            }
            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // Scan node: a run of bytes that must all match.
                int trieLimit = triePos - scanOrSelect;
                while (true) {
                    nextPos = pos + 1;
                    int b = data[pos] & 255;
                    int nextTriePos = triePos + 1;
                    if (b != trie[triePos]) {
                        return result;
                    }
                    boolean scanComplete = nextTriePos == trieLimit;
                    // At a segment's end reading moves to the next one. Arriving back at head with
                    // the run unfinished means the buffer ended mid-option, so control jumps to
                    // the truncation check after the loop.
                    if (nextPos == limit) {
                        seg = seg.next;
                        nextPos = seg.pos;
                        limit = seg.limit;
                        data = seg.data;
                        if (seg == head) {
                            if (!scanComplete) {
                                break navigate;
                            }
                            seg = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                // Select node: one byte chooses among several branches.
                nextPos = pos + 1;
                int b = data[pos] & 255;
                // A select node lists scanOrSelect candidate bytes followed by as many next steps,
                // so the step for a match sits scanOrSelect slots later; if no candidate matches,
                // the fallback result is returned.
                int selectLimit = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectLimit) {
                        return result;
                    }
                    if (b == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            seg = seg.next;
                            nextPos = seg.pos;
                            limit = seg.limit;
                            data = seg.data;
                            if (seg == head) {
                                seg = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is a final option index; a negative one is the trie position of
            // the next node, negated.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        // Reached only when the bytes ran out mid-walk. With selectTruncated, -2 tells the caller
        // that more input could change the answer; otherwise the last recorded option, or -1, is
        // returned.
        if (selectTruncated) {
            return -2;
        }
        return result;
    }

    /**
     * newline is the index of the line's end byte, and a CR just before it is dropped too. For
     * "ab\r\n", newline is 3 and byte 2 is 13, so "ab" is read and two bytes are skipped; for
     * "ab\n", newline is 2 and one byte is skipped.
     */
    public static final String readUtf8Line(Buffer buffer, long newline) throws EOFException {
        if (newline > 0) {
            long index = newline - 1;
            if (buffer.getByte(index) == 13) {
                String line = buffer.readString(index, Charsets.UTF_8);
                buffer.skip(2L);
                return line;
            }
        }
        String line = buffer.readString(newline, Charsets.UTF_8);
        buffer.skip(1L);
        return line;
    }
}

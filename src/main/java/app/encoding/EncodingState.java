/*
 * Holds one immutable search state for a bit-level encoder. Each state records a node chain of
 * emitted codes, the current mode, the length of a pending raw-byte run, and the bit total so far.
 * advance, withTransition and withSkip each return a new state that extends the shared Node chain.
 * fitsWithin compares the costs of two states. encode closes any pending run, reverses the chain
 * into forward order and writes every node to a BitWriter.
 */
package app.encoding;

import java.util.Deque;
import java.util.LinkedList;

import app.bits.BitWriter;

final class EncodingState {
    static final EncodingState INITIAL = new EncodingState(Node.EMPTY, 0, 0, 0);

    private final Node node;
    private final int mode;
    private final int byteCount;
    private final int bitCount;

    private EncodingState(Node node, int mode, int byteCount, int bitCount) {
        this.node = node;
        this.mode = mode;
        this.byteCount = byteCount;
        this.bitCount = bitCount;
    }

    /**
     * Returns the header bits a pending run of this length needs: 0 for no bytes, 10 for 1–31
     * bytes, 20 for 32–62 bytes and 21 for longer runs.
     */
    private static int lengthCost(EncodingState state) {
        int byteCount = state.byteCount;
        if (byteCount > 62) {
            return 21;
        }
        if (byteCount > 31) {
            return 20;
        }
        if (byteCount > 0) {
            return 10;
        }
        return 0;
    }

    EncodingState advance(int byteIndex) {
        Node node = this.node;
        int activeMode = this.mode;
        int nextBitCount = bitCount;
        // In modes 4 and 2, a byte run cannot start directly, so the code first switches to mode 0
        // using the transition code from the table.
        if (activeMode == 4 || activeMode == 2) {
            // transition entries hold the code in the low 16 bits and its bit length above them
            int transition = CodeTables.TRANSITIONS[activeMode][0];
            int bits = transition >> 16;
            node = node.appendMatch(transition & 0xFFFF, bits);
            nextBitCount += bits;
            activeMode = 0;
        }

        int contentBits;
        int absoluteByteCount = byteCount;
        // Each byte costs 8 bits, plus any growth in the header. The first byte adds the 10-bit
        // header, making 18. The 32nd byte raises the header from 10 to 20 bits, making 18. The
        // 63rd byte raises it from 20 to 21 bits, making 9.
        if (absoluteByteCount == 0 || absoluteByteCount == 31) {
            contentBits = 18;
        } else if (absoluteByteCount == 62) {
            contentBits = 9;
        } else {
            contentBits = 8;
        }

        EncodingState result = new EncodingState(node, activeMode, absoluteByteCount + 1, nextBitCount + contentBits);
        // A run is capped at 2078 bytes. On reaching the cap it is closed at byteIndex + 1, so the
        // next byte starts a new run.
        if (result.byteCount == 2078) {
            return result.flushTo(byteIndex + 1);
        }
        return result;
    }

    /**
     * byteCount is the exclusive end position of the run, so the run starts at byteCount −
     * this.byteCount. For example, 5 pending bytes ending at 12 start at 7. The mode and bit total
     * are kept.
     */
    EncodingState flushTo(int byteCount) {
        if (this.byteCount == 0) {
            return this;
        }

        Node node = this.node.appendSkip(byteCount - this.byteCount, this.byteCount);
        return new EncodingState(node, this.mode, 0, this.bitCount);
    }

    int getByteCount() {
        return this.byteCount;
    }

    int getBitCount() {
        return this.bitCount;
    }

    int getMode() {
        return this.mode;
    }

    /**
     * Computes this state's bits after switching to other's mode and adjusting for run-header
     * differences, then tests whether that is no more than other's bits. For example, 0 pending
     * bytes against other's 40 adds lengthCost 20 − 0.
     */
    boolean fitsWithin(EncodingState other) {
        int candidateBitCount = bitCount + (CodeTables.TRANSITIONS[mode][other.mode] >> 16);
        if (byteCount < other.byteCount) {
            candidateBitCount += lengthCost(other) - lengthCost(this);
        } else if (byteCount > other.byteCount) {
            if (other.byteCount > 0) {
                candidateBitCount += 10;
            }
        }
        return candidateBitCount <= other.bitCount;
    }

    EncodingState withTransition(int targetMode, int value) {
        int nextBitCount = bitCount;
        Node nextNode = node;
        if (targetMode != mode) {
            int transition = CodeTables.TRANSITIONS[mode][targetMode];
            int bits = transition >> 16;
            nextNode = nextNode.appendMatch(transition & 0xFFFF, bits);
            nextBitCount += bits;
        }
        // Values in mode 2 are 4 bits wide, and values in all other modes are 5 bits wide. The
        // returned state has no pending byte run.
        int matchBits = targetMode == 2 ? 4 : 5;
        nextNode = nextNode.appendMatch(value, matchBits);

        return new EncodingState(nextNode, targetMode, 0, nextBitCount + matchBits);
    }

    EncodingState withSkip(int code, int skip) {
        int matchBits = mode == 2 ? 4 : 5;
        // Emits the mode's code from MATCH_CODES, followed by skip as a 5-bit value, without
        // changing the mode.
        Node nextNode = node.appendMatch(CodeTables.MATCH_CODES[mode][code], matchBits)
                .appendMatch(skip, 5);

        return new EncodingState(nextNode, mode, 0, bitCount + matchBits + 5);
    }

    BitWriter encode(byte[] data) {
        Deque<Node> nodes = new LinkedList<>();
        EncodingState state = flushTo(data.length);
        Node node = state.node;

        // Walking previous links from the newest node reaches EMPTY last, because its previous is
        // null. addFirst then yields oldest-first order for writing.
        while (node != null) {
            nodes.addFirst(node);
            node = node.getPrevious();
        }

        BitWriter output = new BitWriter();
        for (Node currentNode : nodes) {
            currentNode.writeTo(output, data);
        }

        return output;
    }

    @Override
    public String toString() {
        return String.format("%s bits=%d bytes=%d", CodeTables.MODE_NAMES[mode], bitCount, byteCount);
    }
}

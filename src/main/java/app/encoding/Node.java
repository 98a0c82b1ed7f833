/*
 * Immutable, backward-linked chain of encoder output nodes. Each append returns a new node
 * pointing at the receiver, so states share their common prefix. EMPTY starts every chain.
 */
package app.encoding;

import app.bits.BitWriter;

abstract class Node {
    static final Node EMPTY = new MatchNode(null, 0, 0);

    private final Node previous;

    Node(Node previous) {
        this.previous = previous;
    }

    final Node appendMatch(int value, int length) {
        return new MatchNode(this, value, length);
    }

    final Node appendSkip(int distance, int length) {
        return new SkipNode(this, distance, length);
    }

    abstract void writeTo(BitWriter output, byte[] data);

    final Node getPrevious() {
        return this.previous;
    }

}

package welroren.secsignersigg;

/**
 * A read window on a byte array with a current position; reading ends at the window's end.
 */
final class ByteBuffer {
    private final byte[] data;
    private final int end;
    private int position;

    ByteBuffer(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.position = offset;
        this.end = offset + length;
    }

    /** The byte at the position (0..255) without moving, or -1 at the end. */
    int peek() {
        return peek(0);
    }

    /** The byte ahead bytes after the position, or -1 past the end. */
    int peek(final int ahead) {
        final int p = position + ahead;
        return (p < end && p >= 0) ? (data[p] & 0xFF) : -1;
    }

    /** The byte at the position, moving past it, or -1 at the end. */
    int read() {
        return (position < end) ? (data[position++] & 0xFF) : -1;
    }

    int getPosition() {
        return position;
    }

    void setPosition(final int position) {
        this.position = position;
    }

    /** The index just past the window. */
    int getEnd() {
        return end;
    }

    byte[] getData() {
        return data;
    }
}

package welroren.secsignersigg;

/**
 * One cross-reference entry: free, in use at a byte offset, or compressed at an index in an
 * object stream.
 */
final class CachedObject {
    private final int offset;
    private final boolean free;
    private final int streamObjectNumber;
    private final int indexInStream;

    /** An object in use at this byte offset. */
    CachedObject(final int offset) {
        this(offset, false);
    }

    CachedObject(final int offset, final boolean free) {
        this.offset = offset;
        this.free = free;
        this.streamObjectNumber = -1;
        this.indexInStream = -1;
    }

    /** An object stored in object stream streamObjectNumber at position index. */
    CachedObject(final int streamObjectNumber, final int index) {
        this.offset = -1;
        this.free = false;
        this.streamObjectNumber = streamObjectNumber;
        this.indexInStream = index;
    }

    boolean isFree() {
        return free;
    }

    boolean isCompressed() {
        return streamObjectNumber >= 0;
    }

    int getOffset() {
        return offset;
    }

    int getStreamObjectNumber() {
        return streamObjectNumber;
    }

    int getIndexInStream() {
        return indexInStream;
    }
}

package welroren.secsignersigg;

/**
 * Searching in, reading from and building byte arrays.
 */
final class ByteArrayUtil {
    private ByteArrayUtil() {
    }

    static int indexOf(final byte[] pattern, final byte[] data) {
        return indexOf(pattern, data, 0, data.length);
    }

    static int indexOf(final byte[] pattern, final byte[] data, final int from) {
        return indexOf(pattern, data, from, data.length);
    }

    /** The first index in [from, to) where pattern starts and fits before to, or -1. */
    static int indexOf(final byte[] pattern, final byte[] data, final int from, final int to) {
        final int last = Math.min(to, data.length) - pattern.length;
        for (int i = Math.max(from, 0); i <= last; i++) {
            if (matchesAt(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    static int lastIndexOf(final byte[] pattern, final byte[] data) {
        return lastIndexOf(pattern, data, data.length - pattern.length);
    }

    /** The last index not after from where pattern starts, or -1. */
    static int lastIndexOf(final byte[] pattern, final byte[] data, final int from) {
        for (int i = Math.min(from, data.length - pattern.length); i >= 0; i--) {
            if (matchesAt(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    /** True if pattern stands in data at pos. */
    static boolean matchesAt(final byte[] data, final int pos, final byte[] pattern) {
        if (pos < 0 || pos + pattern.length > data.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[pos + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /** The big-endian unsigned number in width bytes at pos. */
    static int readInt(final byte[] data, final int pos, final int width) {
        int value = 0;
        for (int i = 0; i < width; i++) {
            value = value << 8 | (data[pos + i] & 0xFF);
        }
        return value;
    }

    /** The four big-endian bytes of value. */
    static byte[] intToBytes(final int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /** The last n bytes of data (the low-order bytes of a big-endian number). */
    static byte[] lowBytes(final byte[] data, final int n) {
        final byte[] low = new byte[n];
        System.arraycopy(data, data.length - n, low, 0, n);
        return low;
    }

    /** The bytes of a dictionary entry as PdfDictionary writes it: key, a space, value. */
    static byte[] buildPattern(final byte[] key, final byte[] value) {
        final byte[] pattern = new byte[key.length + 1 + value.length];
        System.arraycopy(key, 0, pattern, 0, key.length);
        pattern[key.length] = ' ';
        System.arraycopy(value, 0, pattern, key.length + 1, value.length);
        return pattern;
    }
}

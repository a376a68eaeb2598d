package welroren.secsignersigg;

/**
 * Recognises the image formats that can be embedded.
 */
final class ImageFormat {
    static final int UNKNOWN = 0;
    static final int JPEG = 1;
    static final int PNG = 3;

    private ImageFormat() {
    }

    /** JPEG (1), PNG (3) or UNKNOWN (0), from the leading bytes. */
    static int detect(final byte[] data) {
        if (data != null && data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            return JPEG;
        }
        if (data != null && data.length > 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return PNG;
        }
        return UNKNOWN;
    }
}

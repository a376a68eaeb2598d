package welroren.secsignersigg;

/**
 * The size of a decoded image in pixels.
 */
class DecodedImage {
    private final int width;
    private final int height;

    DecodedImage(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}

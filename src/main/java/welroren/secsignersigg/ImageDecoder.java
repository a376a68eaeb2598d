package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import javax.imageio.ImageIO;

/**
 * Decodes JPEG and PNG images through ImageIO.
 */
final class ImageDecoder {
    private ImageDecoder() {
    }

    private static BufferedImage read(final byte[] data) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** The decoded image's size, or null if ImageIO cannot read the data. */
    static DecodedImage decode(final byte[] data) throws IOException {
        final BufferedImage image = read(data);
        return (image == null) ? null : new DecodedImage(image.getWidth(), image.getHeight());
    }

    /** The number of colour components (without alpha) of the image. */
    static int getComponents(final byte[] data) throws ParseException {
        try {
            final BufferedImage image = read(data);
            if (image == null) {
                throw new ParseException("image data cannot be read", 0);
            }
            return image.getColorModel().getNumColorComponents();
        } catch (IOException e) {
            throw new ParseException("image data cannot be read: " + e.getMessage(), 0);
        }
    }
}

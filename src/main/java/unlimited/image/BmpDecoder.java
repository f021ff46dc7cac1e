/*
 * Reads an image with ImageIO in load, then createImageSource copies its pixels into a
 * MemoryImageSource for AWT, so load must succeed first. Any format ImageIO can read is accepted.
 */
package unlimited.image;

import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Decodes a BMP file into pixels that an AWT image can be made from.
 */
public class BmpDecoder {
    private BufferedImage image;

    public void load(InputStream in) throws IOException {
        try {
            image = ImageIO.read(in);
        } finally {
            in.close();
        }
        // ImageIO.read returns null when no reader matches, and the stream is already closed by
        // then.
        if ( image == null ) {
            throw new IOException("not a BMP image");
        }
    }

    public MemoryImageSource createImageSource() {
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB packs ARGB ints row by row with scan width w, so a 10x4 image gives 40 values.
        return new MemoryImageSource(w, h, image.getRGB(0, 0, w, h, null, 0, w), 0, w);
    }
}

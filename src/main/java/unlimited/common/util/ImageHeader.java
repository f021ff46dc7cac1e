/*
 * Loads a whole image into memory with readFrom, then parse asks ImageIO for a reader that
 * recognizes the bytes and takes the width and height of the first image, which getWidth and
 * getHeight return. parse must come after readFrom, because before it the data is empty and no
 * reader matches. When no reader matches, the sizes keep their earlier values, which are 0 on a
 * fresh object.
 */
package unlimited.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the pixel size of a GIF, JPEG or BMP file from its header. Unknown formats give 0x0.
 */
public class ImageHeader {
    private byte[] data = new byte[0];
    private int width;
    private int height;

    public void readFrom(InputStream in) throws IOException {
        try {
            data = in.readAllBytes();
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    public void parse() {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            Iterator readers = ImageIO.getImageReaders(in);
            if ( readers.hasNext() ) {
                ImageReader reader = (ImageReader) readers.next();
                reader.setInput(in);
                width = reader.getWidth(0);
                height = reader.getHeight(0);
                reader.dispose();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

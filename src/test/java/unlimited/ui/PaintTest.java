/*
 * Paints the preview canvas and the wrapped dialog text into a 20×20 in-memory image through one
 * shared Graphics, so no window has to be shown.
 */
package unlimited.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/** Painting of the preview canvas and of the dialogs' wrapped text. */
class PaintTest {
    final BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    final Graphics g = image.createGraphics();

    @Test
    void theCanvasFillsWithItsBackgroundColor() {
        TooltipCanvas canvas = new TooltipCanvas();
        canvas.setSize(20, 20);
        canvas.setBackgroundColor(Color.red);
        // A black pen means a red centre pixel can come only from the canvas filling its
        // background.
        g.setColor(Color.black);
        canvas.paint(g);
        assertEquals(Color.red.getRGB(), image.getRGB(10, 10));
    }

    @Test
    void textWrapsOnANarrowWidth() {
        WrappedText text = new WrappedText("Preview Unavailable");
        text.setFont(new Font("Dialog", Font.PLAIN, 12));
        // With zero width, paint must return within five seconds; the timeout ends the test if
        // wrapping never finishes.
        text.setSize(0, 20);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> text.paint(g));
    }
}

/*
 * Double-buffers the panel: children are painted into an off-screen image the size of the panel,
 * and that image is copied to the screen in one draw.
 */
package unlimited.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class BufferedPanel extends Panel {
   Image backBuffer;

   public void invalidate() {
      super.invalidate();
      // Dropping the image makes the next paint create a new one at the current size.
      backBuffer = null;
   }

   public void update(Graphics graphics) {
      paint(graphics);
   }

   public void paint(Graphics graphics) {
      if (backBuffer == null) {
         backBuffer = createImage(getSize().width, getSize().height);
      }
      Graphics offScreenGraphics = backBuffer.getGraphics();
      offScreenGraphics.setClip(0, 0, getSize().width, getSize().height);
      offScreenGraphics.clearRect(0, 0, getSize().width, getSize().height);
      super.paint(offScreenGraphics);
      graphics.drawImage(backBuffer, 0, 0, null);
      offScreenGraphics.dispose();
   }
}

/*
 * Shows a TooltipWindow over a visible Frame, checks that it is showing after half a second, and
 * checks that it is released, no longer displayable, after four seconds in all. The frame is
 * disposed in finally even if an assert fails.
 */
package unlimited.tooltip;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

class TooltipWindowTest {
    @Test
    void aTooltipIsReleasedAfterItsThreeSeconds() throws Exception {
        Frame frame = new Frame();
        frame.setVisible(true);
        try {
            TooltipWindow tip = new TooltipWindow(frame, new MouseEvent(frame, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false), "Add");
            tip.showBriefly();
            Thread.sleep(500);
            assertTrue(tip.isShowing());
            // 500 + 3500 = 4000 ms, about one second past the tooltip's three.
            Thread.sleep(3500);
            assertFalse(tip.isDisplayable());
        } finally {
            frame.dispose();
        }
    }
}

/*
 * Builds a window holding a bordered label with the tooltip text, placed just below and right of
 * the mouse point on screen; showBriefly hands it to a ShowTimer thread that shows it for three
 * seconds, then hides and disposes it.
 */
package unlimited.tooltip;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import unlimited.ui.ImageLabel;

/**
 * Represents a tooltip.

 * The tooltip is a heavyweight component that extends from Window.
 */
public class TooltipWindow extends Window {
    int offsetX = 10;
    int offsetY = 5;

    public TooltipWindow(Frame parent, MouseEvent e, String tooltip) {
        super(parent);
        Component source = (Component) e.getSource();
        Point loc = source.getLocationOnScreen();
        // Event point plus source screen origin plus offsets, e.g. pointer (20,30) in a component
        // at (100,200) gives (130,235).
        Point location = new Point( e.getPoint().x + loc.x + offsetX, e.getPoint().y + loc.y + offsetY );
        Component label = new ImageLabel(tooltip,true);
        label.setBackground(new Color( 255, 255, 220 ));
        add( label );
        // Sizes the window to the label's preferred size before it is placed.
        pack();
        setLocation(location);
    }

    public void showBriefly() {
        new ShowTimer(this).start();
    }

}

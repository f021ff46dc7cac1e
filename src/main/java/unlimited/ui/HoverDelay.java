package unlimited.ui;

/**
 * This Thread waits one second and then shows the tooltip
 * if the mouse is still hovering.
 */
class HoverDelay extends Thread {

    private final TooltipCanvas tooltipCanvas;

    HoverDelay(TooltipCanvas _tooltipCanvas) {
        tooltipCanvas = _tooltipCanvas;
    }

    public void run() {
        try {
            // Any interruption ends the one-second delay early.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        
        // hovering and tooltipWindow are read without the canvas lock; if the mouse left just
        // before this check, hideTooltip may already have set tooltipWindow to null.
        if (tooltipCanvas.hovering)
       	 	tooltipCanvas.tooltipWindow.showBriefly();
    }
}

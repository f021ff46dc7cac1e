package unlimited.tooltip;

/**
 * This Thread shows a tooltip for three seconds
 * then hides it.
 */
class ShowTimer extends Thread {

    private final TooltipWindow tooltip;

    ShowTimer(TooltipWindow tooltip) {
        this.tooltip = tooltip;
    }

    public void run() {
        tooltip.setVisible(true);
        // Both setVisible and show are called, and hide and setVisible(false) later, so the window
        // is shown and hidden through both calls.
        tooltip.show();
        try {
            // Any interruption ends the wait early and the tooltip is hidden at once.
            Thread.sleep(3000);
        } catch (Exception e) {
        }
        tooltip.hide();
        tooltip.setVisible(false);
        tooltip.dispose();
    }

}

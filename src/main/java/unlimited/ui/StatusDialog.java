/*
 * Builds a modeless AWT dialog, centres it on its parent frame or on the screen, and makes it
 * visible from the constructor. With a cancel button, pressing it marks the toggle model cancelled
 * and hides the dialog, while closing the window only hides it. setMessage replaces the text and
 * repacks so the dialog resizes to fit.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import unlimited.util.ToggleModel;

/**
 * Small modeless dialog showing an icon and a message, with an optional cancel button that
 * cancels the given toggle model when pressed.
 */
public class StatusDialog extends Dialog implements ActionListener, WindowListener {
    /**
     * Null when built through the four-argument constructor.
     */
    private ToggleModel task = null;
    Button cancelButton = null;
    String message = "";
    Image icon = null;
    Frame parent = null;
    boolean showCancel = false;
    String cancelText = "";
    Label messageLabel = null;
    private Dimension size;

    public StatusDialog(Frame parent, Image icon, String title, String message) {
        this(null, parent, icon, title, message, false, "");
    }

    /**
     * Every field is set before layoutComponents runs, because layout reads the message, icon,
     * cancel flag and button text; packing there gives the size used for centring.
     */
    public StatusDialog(ToggleModel task, Frame parent, Image icon, String title, String message, boolean showCancel, String cancelButtonText) {
        super(parent, false);
        this.task = task;
        this.setTitle(title);
        this.message = message;
        this.parent = parent;
        this.icon = icon;
        this.showCancel = showCancel;
        this.cancelText = cancelButtonText;
        layoutComponents();
        addWindowListener(this);
        // A parent at x 0 is taken as unplaced, so the dialog centres on the screen instead. For
        // example, a 400-wide parent at x 100 and a 200-wide dialog give x = 100 + (200 - 100) =
        // 200.
        if (parent.getLocation().x != 0) {
            this.setLocation(parent.getLocation().x + (parent.getSize().width / 2 - this.getSize().width / 2), parent.getLocation().y + (parent.getSize().height / 2 - this.getSize().height / 2));
        } else {
            this.setLocation((parent.getToolkit().getScreenSize().width / 2) - (this.getSize().width / 2), (parent.getToolkit().getScreenSize().height / 2) - (this.getSize().height / 2));
        }
        // Showing happens here, so callers get a visible dialog as soon as it is constructed.
        this.setVisible(true);
    }

    public void layoutComponents() {
        Container cont = new Panel(new BorderLayout(20, 10));
        Panel messagePanel = createMessagePanel();
        // Empty labels pad the north, east and west edges, and the south when there is no button,
        // so the message sits inside the 20 and 10 pixel gaps.
        cont.add("North", new Label());
        if (!showCancel) {
            cont.add("South", new Label());
        } else {
            Container buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
            cancelButton = new Button(cancelText);
            // The only component that issues this command, which actionPerformed checks for.
            cancelButton.setActionCommand("CANCEL");
            cancelButton.addActionListener(this);
            buttonPanel.add(cancelButton);
            cont.add("South", buttonPanel);
        }
        cont.add("East", new Label());
        cont.add("West", new Label());
        cont.add("Center", messagePanel);
        this.add("Center", cont);
        this.pack();
    }

    public Panel createMessagePanel() {
        Panel panel = new Panel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        TooltipCanvas iconLabel = new TooltipCanvas(icon);
        messageLabel = new Label(message);
        messageLabel.setForeground(Color.black);
        panel.add(iconLabel);
        panel.add(messageLabel);
        return panel;
    }

    /**
     * Relies on createMessagePanel having created the label, which the constructor ensures.
     */
    public void setMessage(String message) {
        messageLabel.setText(message);
        this.pack();
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand() == "CANCEL") {
            this.cancel();
            this.setVisible(false);
        }
    }

    /**
     * Requires a non-null task; the four-argument constructor passes null but also leaves out the
     * cancel button.
     */
    public void cancel() {
        task.setCancelled(true);
    }

    public void windowActivated(WindowEvent event) {
    }

    ;

    public void windowClosed(WindowEvent event) {
    }

    ;

    /**
     * Closing only hides the dialog; it neither cancels the task nor disposes the window.
     */
    public void windowClosing(WindowEvent windowEvent) {
        setVisible(false);
    }

    ;

    public void windowDeactivated(WindowEvent event) {
    }

    ;

    public void windowDeiconified(WindowEvent event) {
    }

    ;

    public void windowIconified(WindowEvent event) {
    }

    ;

    /**
     * Nothing to do on opening, since the dialog is already laid out and placed before it becomes
     * visible.
     */
    public void windowOpened(WindowEvent event) {
    }

    ;
}

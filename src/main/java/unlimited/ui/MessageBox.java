/*
 * Builds and shows small AWT dialogs for confirmation, a four-way choice, text input, picking from
 * a list and plain messages, each in a Frame form and an FtpSession2 form. Each public static
 * helper creates a fresh MessageBox, so the buttons, text field and pressed flags belong to one
 * dialog only. A run method lays out a Dialog with this instance's buttons, packs it, centres it
 * and calls setVisible(true); a button press goes to actionPerformed, which records a flag and
 * hides the dialog, and the run method then turns the flags into its return value. The session
 * forms are always modal, take button labels from the session's properties and centre on the
 * screen.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;
import unlimited.ftp.FtpSession2;

/**
 * Simple class for displaying standard messages
 */
public class MessageBox implements ActionListener, WindowListener {

    /**
     * Return codes of the choice dialogs; runChoice and runChoiceLocalized give NO_TO_ALL whenever
     * none of the other three buttons was pressed.
     */
    public static int YES = 0;

    public static int NO = 1;

    public static int YES_TO_ALL = 2;

    public static int NO_TO_ALL = 3;

    /**
     * Used by both prompt dialogs; pressing Enter in it counts as Ok in actionPerformed.
     */
    TextField inputField = new TextField(25);

    Button okButton = new Button("Ok");

    /**
     * Set by Ok or by Enter in inputField; Cancel and closing the window leave it false, which the
     * confirm and prompt dialogs read as a refusal.
     */
    boolean okPressed = false;

    Button cancelButton = new Button("Cancel");

    Button yesButton = new Button("Yes");

    boolean yesPressed = false;

    Button noButton = new Button("No");

    boolean noPressed = false;

    Button yesToAllButton = new Button("Yes to All");

    boolean yesToAllPressed = false;

    Button noToAllButton = new Button("No to All");

    boolean noToAllPressed = false;

    /**
     * Registers this instance on every button and on the text field, so actionPerformed receives
     * events from whichever of them the built dialog contains.
     */
    public MessageBox() {
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        yesButton.addActionListener(this);
        noButton.addActionListener(this);
        yesToAllButton.addActionListener(this);
        noToAllButton.addActionListener(this);
        inputField.addActionListener(this);
    }

    /**
     * Each button sits in a panel added straight to the dialog, so getParent().getParent() is the
     * dialog itself; hiding it lets a modal setVisible(true) in the run method return. Cancel
     * records no flag, so its result is the same as closing the window.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.cancelButton) {
            cancelButton.getParent().getParent().setVisible(false);
        }
        if (e.getSource() == this.okButton) {
            this.okPressed = true;
            okButton.getParent().getParent().setVisible(false);
        }
        if (e.getSource() == this.yesButton) {
            this.yesPressed = true;
            yesButton.getParent().getParent().setVisible(false);
        }
        if (e.getSource() == this.noButton) {
            this.noPressed = true;
            noButton.getParent().getParent().setVisible(false);
        }
        if (e.getSource() == this.yesToAllButton) {
            this.yesToAllPressed = true;
            yesToAllButton.getParent().getParent().setVisible(false);
        }
        if (e.getSource() == this.noToAllButton) {
            this.noToAllPressed = true;
            noToAllButton.getParent().getParent().setVisible(false);
        }
        // Enter in the text field acts as Ok; in the prompt dialogs okButton's panel is added to
        // the same dialog that holds the field, so this hides that dialog.
        if (e.getSource() == this.inputField) {
            this.okPressed = true;
            okButton.getParent().getParent().setVisible(false);
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Only hides the window and records nothing, so closing counts as Cancel in the confirm and
     * prompt dialogs, as NO_TO_ALL in the choice dialogs and as a plain return in the chooser.
     */
    public void windowClosing(WindowEvent e) {
        (e.getWindow()).setVisible(false);
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public static boolean confirm(Frame frame, String title, String message, boolean modal) {
        return new MessageBox().runConfirm(frame, title, message, modal);
    }

    public static boolean confirmSession(FtpSession2 session, String title, String message) {
        return new MessageBox().runConfirmLocalized(session, title, message);
    }

    public static int chooseAction(Frame frame, String title, String message, boolean modal) {
        return new MessageBox().runChoice(frame, title, message, modal);
    }

    public static int chooseActionSession(FtpSession2 session, String title, String message) {
        return new MessageBox().runChoiceLocalized(session, title, message);
    }

    /**
     * Goes through runChoiceFrame, which calls chooseAction on a further new instance, so the
     * result is the same as calling chooseAction directly.
     */
    public static int chooseActionFrame(Frame frame, String title, String message, boolean modal) {
        return new MessageBox().runChoiceFrame(frame, title, message, modal);
    }

    /**
     * Goes through runChoiceSession to chooseActionSession on another new instance.
     */
    public static int chooseActionSessionAlt(FtpSession2 session, String title, String message) {
        return new MessageBox().runChoiceSession(session, title, message);
    }

    /**
     * Starts the field empty.
     */
    public static String promptText(Frame frame, String title, String message, boolean password,
            boolean modal) {
        return promptTextWithDefault(frame, title, message, "", password, modal);
    }

    public static String promptTextWithDefault(Frame frame, String title, String message,
            String defaultValue, boolean password, boolean modal) {
        return new MessageBox().runPrompt(frame, title, message, defaultValue, password, modal);
    }

    public static String chooseFromList(Frame frame, String title, Vector items, boolean modal) {
        return new MessageBox().runChooser(frame, title, items, modal);
    }

    public static String promptTextSession(FtpSession2 session, String title, String message,
            boolean password) {
        return promptTextSessionWithDefault(session, title, message, "", password);
    }

    public static String promptTextSessionWithDefault(FtpSession2 session, String title,
            String message, String defaultValue, boolean password) {
        return new MessageBox().runPromptLocalized(session, title, message, defaultValue, password);
    }

    public static boolean showMessage(Frame frame, String title, String message, boolean modal) {
        return new MessageBox().runMessage(frame, title, message, modal);
    }

    public static boolean showMessageSession(FtpSession2 session, String title, String message) {
        return new MessageBox().runMessageLocalized(session, title, message);
    }

    /**
     * Two equal grid rows: message above an Ok/Cancel panel. pack runs before positioning because
     * the centring needs the dialog's real size. The flag is read right after setVisible(true);
     * that call waits for a button only when modal is true, and with modal false it returns at
     * once while okPressed is still false.
     */
    private boolean runConfirm(Frame frame, String title, String message,
            boolean modal) {
        // Initialize dialog
        Dialog dialog = new Dialog(frame, title, modal);
        dialog.setLayout(new GridLayout(2, 1, 10, 10));
        dialog.addWindowListener(this);
        // Add a label with the message
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(new Label(message, Label.CENTER));
        // Add the buttons to the bottom container
        bContainer.add(okButton);
        bContainer.add(cancelButton);
        dialog.add(bContainer);
        // Make the dialog visible
        dialog.pack();
        // A frame whose x is not 0 has the dialog centred over it. Example: a frame at (100, 50)
        // of 600 by 400 and a 200 by 100 dialog give (100 + 300 - 100, 50 + 200 - 50) = (300,
        // 200).
        if (frame.getLocation().x != 0) {
            dialog.setLocation(frame.getLocation().x
                    + ((frame.getSize().width / 2) - (dialog.getSize().width / 2)),
                    frame.getLocation().y
                            + ((frame.getSize().height / 2)
                                    - (dialog.getSize().height / 2)));
        } else {
            // A frame at x 0 is ignored and the dialog is centred on the screen: on a 1024 by 768
            // screen the same dialog lands at (412, 334).
            dialog.setLocation(((frame.getToolkit().getScreenSize().width / 2)
                    - (dialog.getSize().width / 2)),
                    ((frame.getToolkit().getScreenSize().height / 2)
                            - (dialog.getSize().height / 2)));
        }
        dialog.setVisible(true);
        if (this.okPressed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Modal on the session's parent frame and centred on the screen through the session's toolkit;
     * the Ok and Cancel labels come from the DIALOG.OK and DIALOG.CANCEL properties.
     */
    private boolean runConfirmLocalized(FtpSession2 session, String title,
            String message) {
        // Initialize dialog
        Dialog dialog = new Dialog(session.getParentFrame(), title, true);
        dialog.setLayout(new GridLayout(2, 1, 10, 10));
        dialog.addWindowListener(this);
        // Add a label with the message
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(new Label(message, Label.CENTER));
        // Add the buttons to the bottom container
        okButton.setLabel(session.getProperties().getProperty("DIALOG.OK"));
        cancelButton.setLabel(session.getProperties().getProperty("DIALOG.CANCEL"));
        bContainer.add(okButton);
        bContainer.add(cancelButton);
        dialog.add(bContainer);
        // Make the dialog visible
        dialog.pack();
        dialog.setLocation(
                ((session.getToolkit().getScreenSize().width / 2)
                        - (dialog.getSize().width / 2)),
                ((session.getToolkit().getScreenSize().height / 2)
                        - (dialog.getSize().height / 2)));
        dialog.setVisible(true);
        if (this.okPressed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds no dialog of its own; chooseAction creates another instance that runs runChoice.
     */
    private int runChoiceFrame(Frame frame, String title, String message,
            boolean modal) {
        return chooseAction(frame, title, message, modal);
    }

    private int runChoiceSession(FtpSession2 session, String title,
            String message) {
        return chooseActionSession(session, title, message);
    }

    /**
     * Same two-row grid as runConfirm, with the buttons in the order Yes, Yes to All, No, No to
     * All, and the same frame-or-screen centring.
     */
    private int runChoice(Frame frame, String title, String message,
            boolean modal) {
        // Initialize dialog
        Dialog dialog = new Dialog(frame, title, modal);
        dialog.setLayout(new GridLayout(2, 1, 10, 10));
        dialog.addWindowListener(this);
        // Add a label with the message
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(new Label(message, Label.CENTER));
        // Add the buttons to the bottom container
        bContainer.add(yesButton);
        bContainer.add(yesToAllButton);
        bContainer.add(noButton);
        bContainer.add(noToAllButton);
        dialog.add(bContainer);
        // Make the dialog visible
        dialog.pack();
        if (frame.getLocation().x != 0) {
            dialog.setLocation(frame.getLocation().x
                    + ((frame.getSize().width / 2) - (dialog.getSize().width / 2)),
                    frame.getLocation().y
                            + ((frame.getSize().height / 2)
                                    - (dialog.getSize().height / 2)));
        } else {
            dialog.setLocation(((frame.getToolkit().getScreenSize().width / 2)
                    - (dialog.getSize().width / 2)),
                    ((frame.getToolkit().getScreenSize().height / 2)
                            - (dialog.getSize().height / 2)));
        }
        dialog.setVisible(true);
        // Flags are tested in the order yes, no, yes to all; with none set, which includes closing
        // the window, the result is NO_TO_ALL.
        if (this.yesPressed) {
            return YES;
        } else if (this.noPressed) {
            return NO;
        } else if (this.yesToAllPressed) {
            return YES_TO_ALL;
        } else {
            return NO_TO_ALL;
        }
    }

    /**
     * Modal on the session frame, with the four labels taken from DIALOG.YES, DIALOG.YESALL,
     * DIALOG.NO and DIALOG.NOALL and the dialog centred on the screen; the result is decided by
     * the same flag order as runChoice.
     */
    private int runChoiceLocalized(FtpSession2 session, String title,
            String message) {
        // Initialize dialog
        Dialog dialog = new Dialog(session.getParentFrame(), title, true);
        dialog.setLayout(new GridLayout(2, 1, 10, 10));
        dialog.addWindowListener(this);
        // Add a label with the message
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(new Label(message, Label.CENTER));
        // Add the buttons to the bottom container
        yesButton.setLabel(session.getProperties().getProperty("DIALOG.YES"));
        yesToAllButton.setLabel(session.getProperties().getProperty("DIALOG.YESALL"));
        noButton.setLabel(session.getProperties().getProperty("DIALOG.NO"));
        noToAllButton.setLabel(session.getProperties().getProperty("DIALOG.NOALL"));
        bContainer.add(yesButton);
        bContainer.add(yesToAllButton);
        bContainer.add(noButton);
        bContainer.add(noToAllButton);
        dialog.add(bContainer);
        // Make the dialog visible
        dialog.pack();
        dialog.setLocation(
                ((session.getToolkit().getScreenSize().width / 2)
                        - (dialog.getSize().width / 2)),
                ((session.getToolkit().getScreenSize().height / 2)
                        - (dialog.getSize().height / 2)));
        dialog.setVisible(true);
        if (this.yesPressed) {
            return YES;
        } else if (this.noPressed) {
            return NO;
        } else if (this.yesToAllPressed) {
            return YES_TO_ALL;
        } else {
            return NO_TO_ALL;
        }
    }

    /**
     * Border layout: message north, text field centre, Ok and Cancel south. The echo character is
     * set only when password is true, and the field starts with defValue, which promptText passes
     * as the empty string.
     */
    private String runPrompt(Frame frame, String title, String message,
            String defValue, boolean password, boolean modal) {
        // Initialize dialog
        Dialog dialog = new Dialog(frame, title, modal);
        if (password) {
            this.inputField.setEchoChar('*');
        }
        inputField.setText(defValue);
        dialog.setLayout(new BorderLayout(10, 5));
        dialog.addWindowListener(this);
        // Add a label with the message
        dialog.add(new Label(message, Label.LEFT), BorderLayout.NORTH);
        Container iContainer = new Panel(new FlowLayout(FlowLayout.CENTER, 10,
                0));
        iContainer.add(this.inputField);
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(iContainer, BorderLayout.CENTER);
        // Add the buttons to the bottom container
        bContainer.add(okButton);
        bContainer.add(cancelButton);
        dialog.add(bContainer, BorderLayout.SOUTH);
        // Make the dialog visible
        dialog.pack();
        if (frame.getLocation().x != 0) {
            dialog.setLocation(frame.getLocation().x
                    + ((frame.getSize().width / 2) - (dialog.getSize().width / 2)),
                    frame.getLocation().y
                            + ((frame.getSize().height / 2)
                                    - (dialog.getSize().height / 2)));
        } else {
            dialog.setLocation(((frame.getToolkit().getScreenSize().width / 2)
                    - (dialog.getSize().width / 2)),
                    ((frame.getToolkit().getScreenSize().height / 2)
                            - (dialog.getSize().height / 2)));
        }
        dialog.setVisible(true);
        // Ok or Enter returns the field text, which may be the untouched default or empty; Cancel
        // or a window close returns null, so callers can tell a refusal from an empty answer.
        if (this.okPressed) {
            return this.inputField.getText();
        } else {
            return null;
        }
    }

    /**
     * Same as runPrompt but modal on the session's parent frame, with 10-pixel vertical gaps
     * instead of 5, Ok and Cancel labels from the session properties and centring on the screen.
     */
    private String runPromptLocalized(FtpSession2 session, String title,
            String message, String defValue, boolean password) {
        // Initialize dialog
        Dialog dialog = new Dialog(session.getParentFrame(), title, true);
        if (password) {
            this.inputField.setEchoChar('*');
        }
        inputField.setText(defValue);
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.addWindowListener(this);
        // Add a label with the message
        dialog.add(new Label(message, Label.LEFT), BorderLayout.NORTH);
        Container iContainer = new Panel(new FlowLayout(FlowLayout.CENTER, 10,
                0));
        iContainer.add(this.inputField);
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(iContainer, BorderLayout.CENTER);
        // Add the buttons to the bottom container
        okButton.setLabel(session.getProperties().getProperty("DIALOG.OK"));
        cancelButton.setLabel(session.getProperties().getProperty("DIALOG.CANCEL"));
        bContainer.add(okButton);
        bContainer.add(cancelButton);
        dialog.add(bContainer, BorderLayout.SOUTH);
        // Make the dialog visible
        dialog.pack();
        dialog.setLocation(
                ((session.getToolkit().getScreenSize().width / 2)
                        - (dialog.getSize().width / 2)),
                ((session.getToolkit().getScreenSize().height / 2)
                        - (dialog.getSize().height / 2)));
        dialog.setVisible(true);
        if (this.okPressed) {
            return this.inputField.getText();
        } else {
            return null;
        }
    }

    /**
     * Lays the list and an Ok-only panel side by side. Each item is shown by its toString text;
     * Choice selects the first item added, and with an empty vector getSelectedItem gives null.
     */
    private String runChooser(Frame frame, String title, Vector items,
            boolean modal) {
        // Initialize dialog
        Dialog dialog = new Dialog(frame, title, modal);
        dialog.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
        Choice cContainer = new Choice();
        for (int i = 0; i < items.size(); i++) {
            cContainer.addItem(items.elementAt(i).toString());
        }
        dialog.addWindowListener(this);
        // Add the choice list
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(cContainer);
        // Add the buttons to the bottom container
        bContainer.add(okButton);
        dialog.add(bContainer);
        // Make the dialog visible
        dialog.pack();
        if (frame.getLocation().x != 0) {
            dialog.setLocation(frame.getLocation().x
                    + ((frame.getSize().width / 2) - (dialog.getSize().width / 2)),
                    frame.getLocation().y
                            + ((frame.getSize().height / 2)
                                    - (dialog.getSize().height / 2)));
        } else {
            dialog.setLocation(((frame.getToolkit().getScreenSize().width / 2)
                    - (dialog.getSize().width / 2)),
                    ((frame.getToolkit().getScreenSize().height / 2)
                            - (dialog.getSize().height / 2)));
        }
        dialog.setVisible(true);
        // No flag is checked: every way of closing the dialog returns the item currently selected.
        return cContainer.getSelectedItem();
    }

    /**
     * The message goes into a WrappedText in the centre with only Ok below; the result is always
     * true, whether the user pressed Ok or closed the window.
     */
    private boolean runMessage(Frame frame, String title, String message,
            boolean modal) {
        // Initialize dialog
        Dialog dialog = new Dialog(frame, title, modal);
        dialog.setLayout(new BorderLayout(5, 5));
        dialog.addWindowListener(this);
        // Add the message text
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(new WrappedText(message), BorderLayout.CENTER);
        // Add the buttons to the bottom container
        bContainer.add(okButton);
        dialog.add(bContainer, BorderLayout.SOUTH);
        // Make the dialog visible
        dialog.pack();
        if (frame.getLocation().x != 0) {
            dialog.setLocation(frame.getLocation().x
                    + ((frame.getSize().width / 2) - (dialog.getSize().width / 2)),
                    frame.getLocation().y
                            + ((frame.getSize().height / 2)
                                    - (dialog.getSize().height / 2)));
        } else {
            dialog.setLocation(((frame.getToolkit().getScreenSize().width / 2)
                    - (dialog.getSize().width / 2)),
                    ((frame.getToolkit().getScreenSize().height / 2)
                            - (dialog.getSize().height / 2)));
        }
        dialog.setVisible(true);
        return true;
    }

    /**
     * Modal form of runMessage on the session's parent frame, with the Ok label from DIALOG.OK and
     * centring on the screen.
     */
    private boolean runMessageLocalized(FtpSession2 session, String title,
            String message) {
        // Initialize dialog
        Dialog dialog = new Dialog(session.getParentFrame(), title, true);
        dialog.setLayout(new BorderLayout(5, 5));
        dialog.addWindowListener(this);
        // Add the message text
        Container bContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
        dialog.add(new WrappedText(message), BorderLayout.CENTER);
        // Add the buttons to the bottom container
        okButton.setLabel(session.getProperties().getProperty("DIALOG.OK"));
        bContainer.add(okButton);
        dialog.add(bContainer, BorderLayout.SOUTH);
        // Make the dialog visible
        dialog.pack();
        dialog.setLocation(
                ((session.getToolkit().getScreenSize().width / 2)
                        - (dialog.getSize().width / 2)),
                ((session.getToolkit().getScreenSize().height / 2)
                        - (dialog.getSize().height / 2)));
        dialog.setVisible(true);
        return true;
    }
}

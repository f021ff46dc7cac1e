/*
 * A progress dialog that registers as an Observer of a StateModel and, on each notification,
 * copies the model's label, size and progress into the display inherited from ProgressDialog.
 * Without count mode it shows the current file's size, percent, bytes and speed; in count mode it
 * shows totals for the whole batch and adds "n of m" to the message. When the model reports
 * stopped, it unregisters, closes and beeps. The Cancel action and the window's close button both
 * ask for confirmation, and on a yes they mark the dialog cancelled, unregister, stop the model
 * and close.
 */
package unlimited.ui;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Observable;
import java.util.Observer;
import unlimited.util.StateModel;
import unlimited.ftp.FtpSession2;

/**
 * Progress dialog driven by a StateModel. It observes the model and closes itself when the model
 * reports isStopped or the user confirms a cancel.
 */
public class TransferDialog extends ProgressDialog implements Observer,
		ActionListener, WindowListener {

	private StateModel model = null;

	private boolean showCounts = false;

	private boolean cancelled = false;

	/**
	 * Subscribes to the model and listens to its own cancel action and window events; count mode
	 * stays off.
	 */
	public TransferDialog(StateModel m, FtpSession2 s, Frame p) {
		super(s, p);
		model = m;
		model.addObserver(this);
		this.addCancelListener(this);
		this.addWindowListener(this);
	}

	public TransferDialog(StateModel m, FtpSession2 s, Frame p,
			boolean countMode) {
		super(s, p);
		model = m;
		model.addObserver(this);
		this.showCounts = countMode;
		this.addCancelListener(this);
		this.addWindowListener(this);
	}

	/**
	 * Hands showRateAndTime to the superclass; the rest matches the count-mode constructor.
	 */
	public TransferDialog(StateModel m, FtpSession2 s, Frame p,
			boolean countMode, boolean showRateAndTime) {
		super(s, p, showRateAndTime);
		model = m;
		model.addObserver(this);
		this.showCounts = countMode;
		this.addCancelListener(this);
		this.addWindowListener(this);
	}

	/**
	 * Cancelling is signalled by stopping the model.
	 */
	public void cancelTransfer() {
		// Stops the transfer only by setting the model's stopped flag, the same flag update checks
		// to close the dialog.
		model.setStopped(true);
	}

	/**
	 * Notifications from any other Observable are ignored. Example in count mode: label
	 * "Uploading" with file 3 of 10 shows "Uploading (3 of 10)", along with total bytes, total
	 * percent and average speed.
	 */
	public void update(Observable o, Object arg) {
		if (o == model) {
			if (!showCounts) {
				setMessage(model.getLabel());
				setTotalBytes(model.getFileSize());
				updateProgress(model.getFilePercent(), model.getFileBytesDone(), model
						.getFileSpeed());
			} else {
				setMessage(model.getLabel() + " (" + model.getFileNumber() + " of "
						+ model.getFileCount() + ")");
				setTotalBytes(model.getTotalBytes());
				updateProgress(model.getTotalPercent(), model.getBytesDone(), model
						.getAverageSpeed());
			}
			// Checked after the display is refreshed, so the last values are set before the dialog
			// closes; removing the observer first stops later notifications from reaching the
			// disposed dialog.
			if (model.isStopped()) {
				model.deleteObserver(this);
				setVisible(false);
				this.hide();
				dispose();
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == "CANCEL") {
			// The modal confirm waits for the answer; declining leaves the model running and this
			// dialog open.
			if (unlimited.ui.MessageBox
					.confirm(
							this.session.getParentFrame(),
							"Confirm?",
							"Are you sure you want to cancel this transfer?",
							true)) {
				this.cancelled = true;
				// Detaches from the model before signalling cancel, so the update fired by
				// setStopped does not touch this closing dialog.
				model.deleteObserver(this);
				cancelTransfer();
				setVisible(false);
				this.hide();
				dispose();
			}
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Same confirm-then-close sequence as the Cancel action, including removing the observer
	 * before stopping the model; declining keeps the dialog open.
	 */
	public void windowClosing(WindowEvent e) {
		if (unlimited.ui.MessageBox
				.confirm(this.session.getParentFrame(), "Confirm?",
						"Are you sure you want to cancel this transfer?", true)) {
			this.cancelled = true;
			model.deleteObserver(this);
			cancelTransfer();
			setVisible(false);
			this.hide();
			dispose();
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

}

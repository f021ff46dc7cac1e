/*
 * A clickable canvas, sized 400 by 75, that loads a banner image from a URL and paints it
 * stretched over its whole area. Each constructor blocks on a MediaTracker until the image has
 * loaded or failed, so paint can ask the tracker for errors from the first repaint onward. When
 * the tracker reports an error, paint fills the background and writes two lines of licensing text
 * in the foreground colour, then draws the image. A mouse click asks the hosting applet's context
 * to show the target URL.
 */
package unlimited.ui;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

public class LicenseBanner extends Canvas implements MouseListener {

	private Image bannerImage;

	private URL imageUrl;

	private URL targetUrl;

	private Applet applet;

	private MediaTracker tracker;

	private Color background = Color.white;

	private Color foreground = Color.black;

	boolean mediaLoaded = true;

	/**
	 * Uses the default white background and black foreground; an interrupt while waiting for the
	 * image is ignored and leaves mediaLoaded at true.
	 */
	public LicenseBanner(Applet ap, String iUrl, String tUrl) {
		try {
			imageUrl = new URL(iUrl);
			targetUrl = new URL(tUrl);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
		tracker = new MediaTracker(this);
		bannerImage = getToolkit().getImage(imageUrl);
		tracker.addImage(bannerImage, 0);
		try {
			// Blocks until the image has finished loading or failed, so the tracker's error state
			// is settled before the first paint.
			tracker.waitForAll();
		} catch (InterruptedException ex) {
		}
		Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		setCursor(handCursor);
		applet = ap;
		setSize(400, 75);
		addMouseListener(this);
	}

	/**
	 * Same steps as the three-argument constructor with caller-chosen colours; here an interrupt
	 * during the wait sets mediaLoaded to false.
	 */
	public LicenseBanner(Applet ap, String iUrl, String tUrl, Color bg, Color fg) {
		background = bg;
		foreground = fg;
		try {
			imageUrl = new URL(iUrl);
			targetUrl = new URL(tUrl);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
		tracker = new MediaTracker(this);
		bannerImage = getToolkit().getImage(imageUrl);
		tracker.addImage(bannerImage, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException ex) {
			mediaLoaded = false;
		}
		Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
		setCursor(handCursor);
		applet = ap;
		setSize(400, 75);
		addMouseListener(this);
	}

	public void paint(Graphics g) {
		// Fill with the main background color
		g.clearRect(0, 0, getSize().width, getSize().height);
		g.setColor(background);
		g.fillRect(0, 0, getSize().width, getSize().height);
		// If any of the media loads were unsuccessful, draw the licensing text
		if (tracker.isErrorAny()) {
			g.setColor(foreground);
			g.setFont(new Font("Times New Roman", Font.BOLD, 14));
			// Text starts 70 pixels in and is placed around half the height: with the 75-pixel
			// height the baselines fall at y 17 and 37, as 75 / 2 is 37 in integer division.
			g.drawString(
					"This DEMO is for Personal or developmental use only.", 70,
					getSize().height / 2 - 20);
			g
					.drawString(
							"For more information on licensing, click here to visit www.vendor.example",
							70, getSize().height / 2);
		}
		// always draw the actual product image
		g.drawImage(bannerImage, 0, 0, getSize().width, getSize().height, this);
	}

	public void mouseClicked(MouseEvent e) {
		// Opens targetUrl through the applet passed to either constructor.
		applet.getAppletContext().showDocument(targetUrl);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
}

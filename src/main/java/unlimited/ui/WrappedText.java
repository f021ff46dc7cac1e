package unlimited.ui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class WrappedText extends Canvas {

	/** The text to display in this WrappedText. */
	protected String text;
	/** Alignment along the horizontal axis (0.0, 0.5 or 1.0). */
	protected float alignX;
	/** Alignment along the vertical axis (0.0, 0.5 or 1.0). */
	protected float alignY;
	/** Maximum ascent of the current font. */
	protected int ascent;
	/** Meter to obtain width/height from fonts. */
	protected FontMetrics metrics;

	/**
	 * Create an empty wrapped text with the default alignment.
	 */
	public WrappedText() {
		this("");
	}

	/**
	 * Create a wrapped text with the provided text and the default alignment.
	 */
	public WrappedText(String text) {
		this(text, 0.0f, 0.5f);
	}

	/**
	 * Create a wrapped text with the provided text and alignment.
	 */
	public WrappedText(String text, float axisAlignmentX, float axisAlignmentY) {
		setText(text);
		setAlignX(axisAlignmentX);
		setAlignY(axisAlignmentY);
	}

	/**
	 * Get the aligment along the X axis.
	 */
	public float getAlignX() {
		return alignX;
	}

	/**
	 * Get the alignment along the Y axis.
	 */
	public float getAlignY() {
		return alignY;
	}

	/**
	 * Get the text wrapped in this text box.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Set the alignment along the X axis.
	 */
	public void setAlignX(float axisAlignmentX) {
		this.alignX = axisAlignmentX;
		invalidate();
	}

	/**
	 * Set the alignment along the Y axis.
	 */
	public void setAlignY(float axisAlignmentY) {
		this.alignY = axisAlignmentY;
		invalidate();
	}

	/**
	 * Set the text wrapped in this text box.
	 */
	public void setText(String text) {
		this.text = text;
		repaint();
	}

	/**
	 * Returns an empty parameter string.
	 */
	public String paramString() {
		return "";
	}

	/**
	 * Get the preferred size of this text component.
	 */
	public Dimension getPreferredSize() {
		if (text == null) {
			return super.getPreferredSize();
		}

		metrics = getFontMetrics(getFont());
		Dimension size = getSize();
		String maxWidth = "";
		StringTokenizer tokenizer = new StringTokenizer(text, "\n");
		// Counts explicit lines, then adds one line per full width a line overflows, if the width
		// is known.
		int numLines = tokenizer.countTokens();
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			if (line.length() > maxWidth.length()) {
				maxWidth = line;
			}
      if (metrics.stringWidth(line) > size.width && size.width != 0) {
        numLines += metrics.stringWidth(line) / size.width;
      }
		}
    int height = numLines * metrics.getHeight();
		int width = metrics.stringWidth(maxWidth);
		return new Dimension(width + 10, height + 20);
	}

	/**
	 * Paints this WrappedText on the provided graphics object.
	 */
	public void paint(Graphics g) {
		if (text == null) {
			return;
		}

		int currentY = 0;
		metrics = getFontMetrics(getFont());
		ascent = metrics.getMaxAscent();
		Dimension size = getSize();
		Vector lines = wrapLines(text, size.width);

		// Integer division centers by whole line pairs; an odd count leaves half a line offset.
		if (alignY == 0.5f) {
			currentY = size.height / 2 -
				lines.size() / 2 * metrics.getHeight();
		} else if (alignY == 1) {
			currentY = size.height - lines.size() * metrics.getHeight();
		}

		Enumeration elements = lines.elements();
		while (elements.hasMoreElements()) {
			String line = (String)elements.nextElement();
			if (line == null) {
				continue;
			}
			drawLine(g, line, 0, currentY, size.width);
			currentY += metrics.getHeight();
		}
		metrics = null;

	}

	/**
	 * Return a Vector where each element represents a line that needs to be
	 * drawn.
	 *
	 * @param source	Ignored; the text of this component is split.
	 * @param width		The maximum width of a line.
	 * @return			A Vector where each element is a String representing
	 *					the line (without CRLF).
	 */
	protected Vector wrapLines(String source, int width) {
		int stringIndex = 0;
		final int INFINITE_WIDTH = -1;
		Vector lines = new Vector();

		// Ends when a chunk reaches the end of text, signalled by an index of -1.
		while (stringIndex != -1) {
			// Skip whitespace at the beginning
			while (stringIndex < text.length() &&
							text.charAt(stringIndex) == ' ') {
				stringIndex++;
				if (stringIndex >= text.length()) {
					break;
				}
			}

			int newLineIndex = -1;
			String lineToDraw = null;
			boolean atLineBreak = false;

			// Calculate the string width and split off when the width is
			// too long: when the width bounds are taken into account
			for (int i = stringIndex; i >= stringIndex; i++) {
				int cr = text.indexOf('\n', i);
				int space = text.indexOf(' ', i);

				// Stop at the next line break or the next space, whichever comes first
				if (cr != -1 && (space == -1 || (space != -1 && cr < space))) {
					i = cr;
					atLineBreak = true;
				} else {
					i = space;
					atLineBreak = false;
				}
				String line = i == -1 ? text.substring(stringIndex)
										: text.substring(stringIndex, i);

				if (metrics.stringWidth(line) < width) {
					lineToDraw = line;
					newLineIndex = i;
					if (atLineBreak) {
						newLineIndex = newLineIndex + 1;
					}
					if (i == -1 || atLineBreak) {
						break;
					}

				} else if (width != INFINITE_WIDTH) {
					break;
				}
			}

			// No word fit, so the line is cut by character widths instead.
			if (lineToDraw == null) {
				lineToDraw = "";
				int lineWidth = 0;
				int i = stringIndex;
				newLineIndex = stringIndex;
				for (i = stringIndex; i < text.length(); i++) {
					int charWidth = metrics.charWidth(text.charAt(i));
					// At least one character goes on each line, so a narrow width still ends.
					if (lineWidth + charWidth >= width && i > stringIndex) {
						break;
					}
					lineWidth += charWidth;
				}
				// Set the values
				lineToDraw = text.substring(stringIndex, i);
				newLineIndex = i < text.length() ? i : -1;
			}
  		lines.addElement(lineToDraw);
			stringIndex = newLineIndex;
		}
		return lines;
	}

	protected void drawLine(Graphics g, String line, int x, int y, int width) {
        int startX = x;
        // Drawing is baseline-based, so the ascent moves the top of the line to y.
        y += ascent;
        if (alignX != 0) {
			int stringWidth = metrics.stringWidth(line);
            if (alignX == 0.5f) {
                startX += (width - stringWidth) / 2;
            } else if (alignX == 1.0f) {
                startX = startX + width - stringWidth;
            }
        }
        g.drawString(line, startX, y);
	}
}

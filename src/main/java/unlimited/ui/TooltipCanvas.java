package unlimited.ui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

import unlimited.tooltip.TooltipWindow;

/**
 * A canvas that displays an image or a color in a rectangle
 * and shows a tooltip while the mouse hovers over it.
 */
public class TooltipCanvas extends Canvas implements MouseListener
{
	// The background color (none used when null)
	Color backgroundColor = null;

	// Associated image
        Image image;

	// Associated image observer
	ImageObserver imageObserver = null;
	
	// The text to show as a help item.
	String tooltipText = null;
	
	// When the mouse is hovering.
	boolean hovering = false;
	
	// The tooltip window for this canvas.
	TooltipWindow tooltipWindow = null;
		
	/**
	 * Default Constructor.
	 */
	public TooltipCanvas()
	{	
		// With no image, the canvas starts at 100 by 100.
		setSize(100,100);
		imageObserver = this;
		addMouseListener(this);
	}
    
    	/**
	 * Constructor with image.
	 * @param _image The image to paint.
	 * @param _imageObserver The observer used when drawing the image.
	 */
    
	public TooltipCanvas(Image _image, ImageObserver _imageObserver)
	{
		// Obtain the image
		image = _image;

		// Obtain the image observer
		imageObserver = _imageObserver;

		// Create the media tracker
		MediaTracker tracker = new MediaTracker(this);
	
		// Register the image
		tracker.addImage(image, 0);
		
		// Block on the image	
		try
		{
			// Waits until the image loads so its width and height are known before sizing the
			// canvas.
			tracker.waitForID(0);
		}
		catch (InterruptedException e)
		{
			// interrupted while waiting; continue with what is loaded
		}
			
		// set the size
		setSize(image.getWidth(imageObserver), image.getHeight(imageObserver));
        addMouseListener(this);
	}
	
	/**
	 * Constructor with image.
	 */
	public TooltipCanvas(Image _image)
	{
		// Obtain the image
		image = _image;

		// The canvas observes its own image
		imageObserver = this;

		// Create the media tracker
		MediaTracker tracker = new MediaTracker(this);
	
		// Register the image
		tracker.addImage(image, 0);
		
		// Block on the image	
		try
		{
			tracker.waitForID(0);
		}
		catch (InterruptedException e)
		{
			// interrupted while waiting; continue with what is loaded
		}
			
		// set the size
		setSize(image.getWidth(this), image.getHeight(this));
        	addMouseListener(this);

	}
	
   /**
	 * Draws the image on the panel
	 * @param g The graphics context to draw on
	 */
	public void paint(Graphics g)
	{
		// if a background color is set, then set it.
        	if (backgroundColor != null)
		{
			// fillRect paints with the graphics context's color, so that is set to the background.
			setBackground(backgroundColor);
			setForeground(backgroundColor);
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getSize().width,  getSize().height);
        	} else {
			g.clearRect(0, 0,  getSize().width,  getSize().height);
		}
       	
       		// The image is stretched to the whole canvas, whatever its own size.
       		if (image != null) g.drawImage(image, 0, 0,  getSize().width,  getSize().height, imageObserver);
	}

	/**
	 * Sets the background color.
	 * @param _color The new background color. null is allowed.
	 */
	public void setBackgroundColor(Color _color)
	{
		backgroundColor = _color;
		repaint();
	}
	
    /**
     * Sets the image.
     * @param _image The new image.
     */
    
	public void setImage(Image _image)
	{
		image = _image;
        repaint();
	}

	
    	/**
     	* Calls paint to overlap the background.
     	* @param g The graphics context.
     	*/
	public void update(Graphics g)
	{
		// Calling paint directly skips the default clear in update; paint erases the area itself.
		paint(g);
    }
    
    /**
     * Sets the generic tooltip
     * @param text Text to show in the help item.
     */
    
    public void setTooltipText(String text)
    {
    	tooltipText = text;
    }

    /**
     * Walks up the containment tree to the nearest Frame; returns null when the canvas is not
     * inside one.
     */
    public Frame getParentFrame()
    {
    Component comp = getParent();
    	while (comp!=null) {
		if (comp instanceof Frame) return (Frame)comp;
		comp = comp.getParent();
	}
  return null;
}

    public void mouseEntered(MouseEvent e)
    {	
    	// The cursor changes only when tooltips are enabled, but showTooltip is called either way;
    	// only an empty text stops the tooltip.
    	if (getTooltipEnabled()) setCursor(new Cursor(Cursor.HAND_CURSOR));
		showTooltip(e);
    }
   
    synchronized void showTooltip(MouseEvent e)
    {
    	hovering = true;
    	// The flag was set on the line above, so this check never returns here.
    	if (!hovering) return;
    	// A null or empty text never creates a window or starts a delay.
    	if (tooltipText==null || tooltipText.equals("")) return;
    	// The window is made once per hover and placed at the entry point; hideTooltip clears it,
    	// so the next entry places a new one.
    	if(tooltipWindow==null)
	    	tooltipWindow = new TooltipWindow(getParentFrame(), e,tooltipText);
       	// A delay thread starts only while the window is not yet on screen, so repeated entries
       	// don't stack visible windows.
       	if (!tooltipWindow.isVisible() && !tooltipWindow.isShowing()) new HoverDelay(this).start();	
    }
    
    synchronized void hideTooltip()
    {
    	// Clearing hovering first lets a pending HoverDelay see the mouse has left.
    	hovering = false;
		if (tooltipWindow != null) {
    		tooltipWindow.setVisible(false);
    		tooltipWindow.hide(); 
    		tooltipWindow = null;
    	}
    }
    
    public void mouseExited(MouseEvent e)
    {
    	if (getTooltipEnabled()) setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    	hideTooltip();
    }
      
    public void mousePressed(MouseEvent e)
    {
	};

    public void mouseReleased(MouseEvent e)
    {
	};
	
	public void mouseClicked(MouseEvent e)
	{
    };

    private boolean tooltipEnabled;
	public void setTooltipEnabled(boolean value) {
		tooltipEnabled = value;	
	}

	public boolean getTooltipEnabled() {
		return tooltipEnabled;
	}
	
  }

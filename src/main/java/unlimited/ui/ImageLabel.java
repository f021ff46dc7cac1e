package unlimited.ui;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

/**
 * A label with an optional image and clicking enhancements.
 */
public class ImageLabel extends BufferedPanel implements MouseListener, ItemSelectable
{

	/** 
	 * A copy of the image, which has been cached
	 */
	Image cachedImage = null;

	/** 
	 * The text of the label.
	 */
	String text = "";
    
	/** 
	 * The image. If there is no image, null.
	 */
	Image image = null;
    
	/** 
	 * The item state which this ImageLabel is set to.
	 */
	int itemState = 0;
	
	/** 
	 * Action listeners (client code)
	 */
	transient ActionListener actionListener;
	
	/** 
	 * Item listeners (client code)
	 */
	transient ItemListener itemListener;
	
	/** 
	 * Set once a listener has been added.
	 */
	boolean newEventsOnly = false;

	boolean selected = false;
	
	/** 
	 * The number of clicks for faking a double(or more) click
	 */
	int clickCount = 0;
	
	/** 
	 * The time when the last click occured
	 */
	long lastClickTime = 0;

	/** 
	 * The number of seconds for a double click
	 */
	double doubleClickSeconds = .5;

    /**
     * Icon area size. The image is scaled to fit in it, and the text starts after WIDTH.
     */
    int HEIGHT = 16;
    int WIDTH = 19;
    
    /** 
     * The actual width of the image. (less than or equal to the above)
     */
	int width = -1;
    
	/** 
     * The actual height of the image. (less than or equal to the above)
     */
	int height = -1;
	
	/**
	 * Static alignment constants.
	 */
	static final int ALIGN_LEFT = 0;
	static final int ALIGN_RIGHT = 1;
    
    /**
     * Controls the alignment state of the label.
     */
    int alignment = ALIGN_LEFT;
    
    /**
     * The subtext.
     */
    String subText = "";
    
    private boolean bordered = false;
    
    	/**
    	 * The indentation level of the label.
    	 */
    	int offset = 0;
    	
    	/**
    	 * The width of each indentation step.
    	 */
    	int offsetFactor = 10;

        /**
         * Background color.
         */
        Color background = Color.white;

        /**
         * Foreground color.
         */
        Color foreground = Color.black;
    
	/**
	 * Creates a label with text, an image and an icon size.
	 */
	public ImageLabel(String _text, Image _image, int _width, int _height)
	{
        WIDTH = _width;
        HEIGHT = _height;
		text = _text;
		image = _image;
		addMouseListener(this);
	}
    
        /**
         * Creates a label with text, an image, an icon size and subtext.
         */
        public ImageLabel(String _text, Image _image, int _width, int _height, String _subText)
        {
		WIDTH = _width;
		HEIGHT = _height;
                text = _text;
                image = _image;
		subText = _subText;
                addMouseListener(this);
        }

	/**
	 * Creates a label with text and subtext.
	 */
	public ImageLabel(String _text, String _subText)
	{
		text = _text;
		subText = _subText;
		image = null;
		addMouseListener(this);
	}

	/**
	 * Creates an empty label.
	 */
	public ImageLabel()
	{
		text = "";
		image = null;
		addMouseListener(this);
	}

	
/**
 * Creates a label with text, optionally bordered.
 */
public ImageLabel(String _text, boolean _bordered)
{
    bordered = _bordered;
    text = _text;
    image = null;
    addMouseListener(this);
}
	/**
	 * Creates a label with text.
	 */
	public ImageLabel(String _text)
	{
		text = _text;
		image = null;
        addMouseListener(this);
	}
    
	/**
	 * Creates a label with text and an image.
	 */
	public ImageLabel(String _text, Image _image)
	{
		text = _text;
		image = _image;
        addMouseListener(this);
	}
        
		
	/**
 * Gets the text.
 */
	public String getText()
	{	
		return text;
	}

    	/**
 	* Adds an action listener.
 	*/
    public synchronized void addActionListener(ActionListener l)
    {
        actionListener = AWTEventMulticaster.add(actionListener, l);
	// Set when any action or item listener is added. Removing listeners does not clear it.
	newEventsOnly = true;
    }
    
    protected void fireActionPerformed(ActionEvent event)
    {
        if (actionListener != null) actionListener.actionPerformed(event);
    }
               
    public synchronized void addItemListener(ItemListener l)
    {
        itemListener = AWTEventMulticaster.add(itemListener, l);
		newEventsOnly = true;
    }
   
    public synchronized void removeItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.remove(itemListener, l);
    }
	/**
 	* Obtains the preferred size.
 	*/
    public Dimension getPreferredSize()
    {
	Font f = getFont();
	if( image!=null && f!=null ) {
		Dimension d = computeImageSize();
		// Shrinks the stored icon height to the image height plus 10 when the image is smaller.
		// This changes HEIGHT for every later layout and paint. Example: a 4-pixel-high image with
		// HEIGHT 16 sets HEIGHT to 14.
		if( d.height < HEIGHT - 10 ) HEIGHT = d.height + 10;

		FontMetrics fm = getFontMetrics(getFont());
		int myHeight = 0;
		int stringWidth = 0;
		
		if (!subText.equals("")) {
			// Two text lines plus 3 pixels of padding above and below each, to fit the subtext.
			stringWidth = fm.getHeight() * 2 + 3 * 2; // Accommodate for subtext
		} else  stringWidth = fm.getHeight() + 2;
		
		myHeight = Math.max(HEIGHT, stringWidth);

		// Width of the last path component of the text
		int myWidth = 50;
		try {
			String fix = "";
			// A trailing separator is removed while the last path part is found and then put back.
			// Example: "a/b/" measures "b/".
			if (text.endsWith("/") || text.endsWith("\\")) {
				fix = text.substring(text.length() - 1, text.length());
				text = text.substring(0, text.length() - 1);
			}
			// lastIndexOf returns -1 when the character is absent, so +1 gives 0. This makes the
			// -1 check below never true; 0 already means no separator.
			int stuff = text.lastIndexOf("\\") + 1; // NT
			if (stuff == 0) stuff = text.lastIndexOf("/") + 1;  // UNIX
			if (stuff == -1) stuff = 0;  // no separator
			text += fix;
			// The width is the icon area plus the last path component plus 4 pixels. If this
			// throws, the width stays at 50.
			myWidth = WIDTH + fm.stringWidth(text.substring(stuff, text.length())) + 4;
		} catch (Exception e) {
			// keep the default width
		}

		return new Dimension(myWidth + getLabelOffset(),myHeight);
	} else if( image==null && f!=null ) {
		FontMetrics fm = getFontMetrics(getFont());
		int myHeight = 0;
		int stringWidth = 0;
		
		if (!subText.equals("")) {
			stringWidth = fm.getHeight() * 2 + 3 * 2; // Accommodate for subtext
		} else  stringWidth = fm.getHeight() + 2;
		
		myHeight = Math.max(HEIGHT, stringWidth);
		// Without an image the whole text is measured, not only its last path component.
		int myWidth = fm.stringWidth(text) + 3 * 2;
		
		return new Dimension(myWidth + getLabelOffset(),myHeight);
	} else return getMinimumSize();
    }
	/**
 	* Obtains the minimum size.
 	* @return new Dimension(18, 15)
 	*/
    public Dimension getMinimumSize()
    {
		return new Dimension(18, 15);
    }
	/**
	 * Returns no selected objects.
	 * @return An empty array.
	 */
    public Object[] getSelectedObjects()
    {
        return new Object[0];
    }
            
    protected void fireItemStateChanged(ItemEvent event)
    {
        if (itemListener != null) itemListener.itemStateChanged(event);
    }
        
    public void setItemState(int newState)
    {
        itemState = newState;
    }
        
    public int getItemState()
    {
        return itemState;
    }
    
	/**
	 * Sets the text of the label.
	 */
	public void setText(String text)
	{
		this.text = text;
		repaint();
	}
    
    public Image getImage()
	{	
		return image;
	}
    
	/**
 	* Sets an image.
 	* @param _image The image to set.
 	*/
	public void setImage(Image _image)
	{
		image = _image;
	}

	/**
	 * Sets the alignment state of the object.
	 */
	public void setAlignment(int alignment)
	{
	        this.alignment = alignment;   
	}

    
	public void mouseClicked(MouseEvent e)
	{
	}

    	/**
 	* Handles click actions.
 	* @param e The MouseEvent that invoked it.
 	*/
	public void mousePressed(MouseEvent e)
	{
			// if the time is more than .5 seconds after the last click,
			// then reset the clickCount.
		if (clickCount > 0 && ((double) new Date().getTime() - lastClickTime) / 1000.0 > doubleClickSeconds) clickCount = 0;
        lastClickTime = new Date().getTime();
		clickCount++;					  // increment the counter
        // set the item state and event for a single click
		if (clickCount == 1 && e.getModifiers() != MouseEvent.META_MASK)
		{
			// The item state is passed as the event id, and SELECTED is passed as the state.
			fireItemStateChanged(new ItemEvent(this, itemState, this, ItemEvent.SELECTED));
		}
        // handle the action event (a two or more click)
        else if ((clickCount >= 2) && (e.getModifiers() != MouseEvent.META_MASK))
		{
			// The count resets after a multi-click, so a third quick press starts a new single
			// click.
			clickCount = 0;
			fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,""));
		}
	}

	public void mouseReleased(MouseEvent e)
	{
    }
        
	public void mouseEntered(MouseEvent e)
	{
	}

    public void mouseExited(MouseEvent e)
    {
    }
	/**
 	* Obtained the selected state.
 	*/
    public boolean getSelected()
    {
		return selected;
    }
    
    	/**
 	* Sets the selected state.
	 * Updates the background and foreground colors accordingly.
 	* @param select true to set selected, false to clear selection.
 	*/
    public void setSelected(boolean select)
    {
		selected = select;
		if (selected) {
			background = new Color(0,0,100);
			foreground = Color.white;
		} else {
			background = Color.white;
			foreground = Color.black;
		}
		repaint();
    }

	/**
 	* Invalidates the label and drops the cached image.
 	*/
	public void invalidate()
	{
		super.invalidate();
		// The cached image is dropped on every invalidate so it can't outlive a layout change.
		cachedImage = null;
	}
        
    int getLabelOffset() {
	return offset * offsetFactor;
    }

	/**
 	* Paints the image label.
 	* @param g The graphics context on which to paint.
 	*/
	public void paint(Graphics g)
	{
		g.setColor(background);
		FontMetrics fm = getFontMetrics(g.getFont());
		// This calls getPreferredSize, which can also change HEIGHT.
		int stringHeight = getPreferredSize().height;
        
		// first erase the area with the background color.
		g.fillRect(0,0,getSize().width,getSize().height);

		// draw the image, scaled to the icon area, if one has been set.
		if (image != null) {
			Dimension d = computeImageSize();
			// Centres the scaled image across the icon width and sets it on the bottom edge.
			g.drawImage(image, WIDTH/2 - d.width/2 + getLabelOffset(),
				getSize().height - d.height, d.width, d.height, this);
		}

		// draw the last path component of the text.
        g.setColor(foreground);

		String separator = "";
		int length = text.length();
		if (text.endsWith("/") || text.endsWith("\\")) {
			separator = text.substring(text.length() - 1, text.length());
			text = text.substring(0, text.length() - 1);
			// length is the text length without the trailing separator, so the separator is not
			// drawn even though it is put back on text.
			length--;
		}
		int nameStart = -1;
		if (text.lastIndexOf("\\") != -1) nameStart = text.lastIndexOf("\\") + 1; // NT
		else if (text.lastIndexOf("/") != -1) nameStart = text.lastIndexOf("/") + 1; // UNIX
		else nameStart = 0;
		text += separator;

        if (!subText.equals(""))
		{
			if (alignment == ALIGN_LEFT)
            	g.drawString(text.substring(nameStart, length), WIDTH + 2 + getLabelOffset(), getSize().height/2 - fm.getHeight()/2 - 1);
        	else if (alignment == ALIGN_RIGHT)
            	g.drawString(text.substring(nameStart, length), getLabelOffset() + getSize().width - getPreferredSize().width,
            				 getSize().height/2 - fm.getHeight()/2 - 1);
			// Subtext is drawn one font height below the middle and is not shifted by the label
			// offset.
			g.drawString(subText, WIDTH + 2, getSize().height/2 + fm.getHeight());
        }
        else if (image != null)
            g.drawString(text.substring(nameStart, length), getLabelOffset() + WIDTH + 2, getSize().height/2 + fm.getHeight()/2 - 2);
        else if (alignment == ALIGN_LEFT)
            g.drawString(text.substring(nameStart, length), getLabelOffset() + 3, getSize().height/2 + fm.getHeight()/2 - 2);
        else if (alignment == ALIGN_RIGHT)
            g.drawString(text.substring(nameStart, length), getLabelOffset() + getSize().width - getPreferredSize().width,
                         getSize().height/2 + fm.getHeight()/2 - 2);
        if( bordered ) {
		g.setColor(Color.black);
		g.drawRect(0,0,getSize().width-1,getSize().height-1);
	}
	}
    
	/**
 	* Calls paint.
 	* @param g The graphics context on which to paint.
 	*/
		
	public void update(Graphics g)
	{
		paint(g);
	}

	/**
 	* Obtains the size at which to draw the icon.
 	*/
	private Dimension computeImageSize()
	{
		// Images that already fit are drawn at their own size. Otherwise the side that overflows
		// the icon box more is scaled to it and the other side keeps the aspect ratio. Example: a
		// 38x20 image in 19x16 draws at 19x10, a 30x28 image at 17x16.
		if (image.getWidth(this) <= WIDTH && image.getHeight(this) <= HEIGHT) {
			width = image.getWidth(this); // draw image as normal
			height = image.getHeight(this);
		} else if (image.getWidth(this) * HEIGHT >= image.getHeight(this) * WIDTH) {
			width = WIDTH; // scale image by width
			// The integer cast truncates, so the scaled side can be one pixel short.
			height = (int)((double)WIDTH / (double)image.getWidth(this) * (double)image.getHeight(this));
		} else { // scale image by height
			height = HEIGHT;
			width = (int)((double)HEIGHT / (double)image.getHeight(this) * (double)image.getWidth(this));
		}
		return new Dimension(width, height);
	}
    
    	/**
 	* Sets the bordered state of the label.
 	*/
	public void setBordered(boolean _bordered)
	{
		this.bordered = _bordered;
	}
    
    	/**
 	* Obtains the bordered state of the label.
 	*/
	public boolean getBordered()
	{
		return bordered;
	}
	
    	/**
 	 * Obtains the indentation offset of the label.
 	 */
	public int getOffset()
	{
		return offset;
	}
	
    	/**
 	 * Sets the indentation offset of the label.
 	 */
	public void setOffset(int offset)
	{
		this.offset = offset;
	}
 
    /**
     * Gets the subtext.
     */
    public String getSubText() {
        return subText;
    }
    
    /**
     * Sets the subtext.
     */
    public void setSubText(String s) {
        subText=s;
    }
    
    	
	/**
	 * Gets the icon width.
	 */
	public int getIconWidth() {
	    return WIDTH;
	}
	
	/**
	 * Sets the icon width.
	 */
	    
	public void setIconWidth(int w) {
	    WIDTH = w;
	}
	
	/**
	 * Gets the icon height.
	 */
	
	public int getIconHeight() {
	    return HEIGHT;
	}
	/**
	 * Sets the icon height.
	 */
	public void setIconHeight(int h) {
	    HEIGHT = h;
	}
}

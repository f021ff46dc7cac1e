package unlimited.ui;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Properties;
import java.util.Vector;

/**
 * Common interface for widgets, independent of their implementation.
 */
public interface Widget {
	/**
	 * Allows the adding of a MouseListener.
	 */
	void addMouseListener(MouseListener l);

	/**
	 * Allows the adding of a MouseMotionListener.
	 */
	void addMouseMotionListener(MouseMotionListener l);

	/**
	 * Allows the adding of an ActionListener.
	 */
	void addActionListener(ActionListener l);

	/**
	 * Allows the adding of an ItemListener.
	 */
	void addItemListener(ItemListener l);

	/**
	 * Allows the adding of a keyboard listener.
	 */
	void addKeyListener(KeyListener l);

	/**
	 * Allows setting the Action command to string.
	 */
	void setActionCommand(String s);

	/**
	 * Obtains the number of items in the widget.
	 */
	int getCount();
 
	/**
	 * Empties the widget.
	 */
	void reset();
    
	/**
	 * Obtains the label of the item at the given index.
	 */
	String getLabel(int l);

	/**
	 * Sets the items in the widget from a Vector.
	 */
	void setItems(Vector components);

	/**
	 * Removes all items from the widget.
	 */
	void removeAll();
    
	/**
	 * Clears the state of the widget.
	 */
	void clearState();
                     
	/**
	 * Obtains the index of some widget.
	 */
	int getIndex();
    
	/**
	 * Sets the index of the widget.
	 */
	void setIndex(int n);
                          
	/**
	 * Sets the text of a label widget.
	 */
	void setLabelText(String s);

	/**
	 * Obtains all items from a widget as a vector.
	 */
	Vector getItems();
        
	/**
	 * Sets whether the widget is editable or not.
	 */
	void setEditable(boolean b);

	/**
	 * Sets whether the widget is displayed on the view.
	 * @param b true to display widget, false to not display.
	 */
	void setVisibleFlag(boolean b);

	/**
	 * Sets the focus on a widget, if it can be done.
	 * @param b true to set focus.
	 */
	void setFocusableFlag(boolean b);

	/**
	 * Allows for this widget to be opaque, if it can be done.
	 */
	void setOpaqueFlag(boolean b);

	/**
	 * Sets the widget as a required widget.
	 */
	void setRequired(boolean required);

	/**
	 * Sets the widget as selectable.
	 */
	void setSelectable(boolean b);

	/**
	 * Sets the widget as highlight-able.
	 */
	void setHighlighted(boolean b);

	/**
	 * Sets the widget to allow for multiple selection of items.
	 */
	void setMultiSelect(boolean b);

	/**
	 * Sets the state of the widget.
	 * @param b true to set, false to clear.
	 */
	void setChecked(boolean b);

	/**
	 * Enables or disables the widget.
	 * @param b true to enable, false to disable
	 */
	void setEnabledState(boolean b);
    
	/**
	 * Obtains the Scrolling position.
	 */
	Point getScrollPosition();

	/**
	 * Sets the scrolling position to the specified point.
	 */
	void setScrollPosition(Point p);

	/**
	 * Refreshes the display of the widget.
	 */
	void refresh();

	/**
	 * Sets the title string.
	 */
	void setTitle(String s);

	/**
	 * Sets the active state.
	 * @param b true to set active state, false to clear.
	 */
	void setActive(boolean b);

	/**
	 * Obtains the description string.
	 */
	String getDescription();

	/**
	 * Sets the hovering status image.
	 */
	void setHoverImage(Image i);
    
	/**
	 * Sets the pressed status image.
	 */
	void setPressedImage(Image i);
    
	/**
	 * Sets the normal status image.
	 */
	void setIcon(Image i);
	
	/**
	 * Sets the disabled status image.
	 */
	void setDisabledImage(Image i);
    
	/**
	 * Sets the selected status image.
	 */
	void setSelectedImage(Image i);
    
	/**
	 * Sets the background image.
	 */
	void setBackgroundImage(Image i);
	
	/**
	 * Sets the border outline image.
	 */
	void setBorderImage(Image i);
	
	/**
	 * Sets the overlay image.
	 */
	void setOverlayImage(Image i);
	
	/**
	 * Sets the shadow image.
	 */
	void setShadowImage(Image i);
    
	/**
	 * Sets the animated image.
	 */
	void setAnimated(boolean b);

	/**
	 * Sets the properties of a widget.
	 */
	void applyProperties(Properties props);

   /**
    * Enables or disables automatic resizing of the widget.
    */
   void setAutoResize(boolean b);
}

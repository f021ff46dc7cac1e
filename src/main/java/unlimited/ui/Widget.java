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
	 * Sets the file separator that ends folder names.
	 */
	void setSeparator(String s);

	/**
	 * Obtains the index of the last selected entry, -1 for none.
	 */
	int getSelectedIndex();
 
	/**
	 * Clears the selection.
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
	 * Selects every entry after the leading special entries.
	 */
	void selectAll();
                     
	/**
	 * Obtains the number of selected entries.
	 */
	int getSelectionCount();
    
	/**
	 * Adds the entry at the given index to the selection.
	 */
	void selectIndex(int n);
                          
	/**
	 * Selects the entry with the given label and scrolls to it.
	 */
	void selectLabel(String s);

	/**
	 * Obtains the labels of the selected entries as a vector.
	 */
	Vector getSelectedItems();
        
	/**
	 * Sets whether permissions may be changed.
	 */
	void setChmodAllowed(boolean b);

	/**
	 * Sets whether entries may be opened.
	 */
	void setOpenEnabled(boolean b);

	/**
	 * Sets whether entries may be deleted.
	 */
	void setDeleteEnabled(boolean b);

	/**
	 * Sets whether entries may be renamed.
	 */
	void setRenameEnabled(boolean b);

	/**
	 * Sets whether entries may be downloaded.
	 */
	void setDownloadEnabled(boolean b);

	/**
	 * Sets whether folders may be created.
	 */
	void setMakeDirEnabled(boolean b);

	/**
	 * Sets whether the folder may be changed.
	 */
	void setChangeDirEnabled(boolean b);

	/**
	 * Sets the widget to allow for multiple selection of items.
	 */
	void setMultiSelect(boolean b);

	/**
	 * Sets whether the column headers sort the list.
	 */
	void setSortEnabled(boolean b);

	/**
	 * Sets whether folder information is offered.
	 */
	void setDirInfoEnabled(boolean b);
    
	/**
	 * Obtains the screen point where the last drag was dropped.
	 */
	Point getDropPoint();

	/**
	 * Selects the folder under the given screen point, or clears the selection.
	 */
	void selectFolderAt(Point p);

	/**
	 * Selects the first entry that is not a special entry.
	 */
	void selectDefaultEntry();

	/**
	 * Sets the label of the root entry.
	 */
	void setRootLabel(String s);

	/**
	 * Sets whether the name, size and date columns are shown.
	 */
	void setHeaderVisible(boolean b);

	/**
	 * Obtains the label of the root entry.
	 */
	String getRootLabel();

	/**
	 * Sets the folder icon.
	 */
	void setFolderIcon(Image i);
    
	/**
	 * Sets the file icon.
	 */
	void setFileIcon(Image i);
    
	/**
	 * Sets the network entry icon.
	 */
	void setNetworkIcon(Image i);
	
	/**
	 * Sets the root entry icon.
	 */
	void setSpecialIcon(Image i);
    
	/**
	 * Sets the drive icon.
	 */
	void setDriveIcon(Image i);
    
	/**
	 * Sets the desktop icon.
	 */
	void setDesktopIcon(Image i);
	
	/**
	 * Sets the documents folder icon.
	 */
	void setMyDocsIcon(Image i);
	
	/**
	 * Sets the home folder icon.
	 */
	void setHomeIcon(Image i);
	
	/**
	 * Sets the floppy drive icon.
	 */
	void setFloppyIcon(Image i);
    
	/**
	 * Sets whether entries may be dragged and dropped.
	 */
	void setDropEnabled(boolean b);

	/**
	 * Sets the properties of a widget.
	 */
	void applyProperties(Properties props);

   /**
    * Sets whether plain files are listed, besides folders and special entries.
    */
   void setShowPlainEntries(boolean b);
}

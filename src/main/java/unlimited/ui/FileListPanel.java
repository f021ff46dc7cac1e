/*
 * Shows file entries as clickable labels, optionally with size and date columns, and turns clicks,
 * keys, drags and a right-click menu into item and action events for one outside listener of each
 * kind. setItems parses each entry string of the form name<size<date, picks icon and display text
 * from "?" prefix markers, a trailing slash, a "|" path prefix and the extension, and rebuilds the
 * rows. It needs setScrollPane first, and applyProperties whenever a header, a named "?" entry or
 * the menu is used. The entries vector, the items vector of name labels and, with the header on,
 * the size and date label vectors stay index-aligned. Each label's item state holds its row index,
 * and events sent outward carry that index as the ItemEvent ID.
 */
package unlimited.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Panel listing file entries, with optional size and date columns and a context menu.
 */

public class FileListPanel extends Panel implements ItemListener, KeyListener,ActionListener,MouseListener,MouseMotionListener,ItemSelectable,Widget{

    /**
     * Maximum number of added rows per row panel; setItems starts a new row panel each time this
     * many labels have been placed, so 1200 plain entries become blocks of 512, 512 and 176.
     */
    int rowsPerBlock=512;
    /**
     * Raw entry strings split on "<" into name, size and date; setItems keeps the caller's Vector
     * itself and removes filtered entries from it in place, so callers see the shortened list.
     */
    Vector entries=null;
    /**
     * ImageLabels of the name column, one per entry kept by setItems, in the same order as
     * entries; getItemAt and every selection method index into it.
     */
    Vector items=null;
    /**
     * Size and date column labels; they are filled only when headerVisible was true during
     * setItems, and the selection methods touch them only under that same flag.
     */
    Vector sizeLabels=null;
    Vector dateLabels=null;
    Image defaultIcon;
    /**
     * Icons picked per entry in setItems; a null jpeg, gif, bmp or audio icon makes that file type
     * fall through to fileIcon instead.
     */
    Image driveIcon=null;
    Image floppyIcon=null;
    Image specialIcon=null;
    Image folderIcon=null;
    Image networkIcon=null;
    Image auxIcon=null;
    Image fileIcon=null;
    Image specialFileIcon=null;
    Image jpegIcon=null;
    Image gifIcon=null;
    Image bmpIcon=null;
    Image audioIcon=null;
    Image desktopIcon=null;
    Image myDocsIcon=null;
    Image homeIcon=null;
    Image netHoodIcon=null;
    /**
     * Modifier state set in keyPressed and cleared in keyReleased, mouseExited and mouseReleased;
     * itemStateChanged reads it to choose range, toggle or single selection.
     */
    boolean shiftDown;
    boolean ctrlDown;
    /**
     * Row last selected or used as the range anchor, -1 when none; reset clears the selection but
     * leaves this value as it is.
     */
    int selectedIndex=-1;
    /**
     * Path separator used to spot network entries, split root and network names and test for
     * directories in the popup menu; the directory test in setItems checks "/" and "\" instead.
     */
    String separator="\\";

    /**
     * Each listener field holds one listener; adding another replaces it rather than chaining.
     */
    transient ItemListener       itemListener;
    transient KeyListener        keyListener=null;
    transient ActionListener     actionListener=null;
    transient MouseListener      mouseListener=null;
    transient MouseMotionListener  mouseMotionListener=null;
    boolean newEventsOnly=false;
    /**
     * When false, shift and ctrl clicks in itemStateChanged behave as plain clicks that select one
     * row.
     */
    boolean multiSelect=true;
    /**
     * Must be set before setItems, which always reads its adjustable and scroll position, and
     * before the up-arrow key, which uses it without a null check.
     */
    ScrollContainer scrollPane=null;
    boolean dragEnabled=false;
    boolean deleteKeyEnabled=false;
    /**
     * Together with uploadMode, hides the menu for the first three rows, adds Open With, Windows
     * Explorer and command prompt items, and changes the fallback row in selectDefaultEntry.
     */
    boolean windowsMode=false;
    boolean chmodEnabled=false;
    /**
     * Switches the menu between upload (PUT, PUTAS) and download (GET, GETAS) items, picks the L
     * or R custom command prefix, and hides the show-hidden and site items.
     */
    boolean uploadMode=false;
    /**
     * Read by setItems to decide whether size and date columns and header labels are built;
     * changing it affects the selection methods only after the next setItems.
     */
    boolean headerVisible=false;
    /**
     * Each flag gates one menu item in showPopupMenu; deleteEnabled also gates the delete key, and
     * sortEnabled also decides whether header labels react to the mouse.
     */
    boolean deleteEnabled=true;
    boolean renameEnabled=true;
    boolean chmodAllowed=true;
    boolean downloadEnabled=true;
    boolean makeDirEnabled=true;
    boolean changeDirEnabled=true;
    boolean refreshEnabled=true;
    boolean sortEnabled=true;
    boolean dirInfoEnabled=true;
    Label nameHeader=null;
    Label sizeHeader=null;
    Label dateHeader=null;
    /**
     * Gates the Open item, shown only for a single selected entry that is not a directory.
     */
    private boolean openEnabled;
    /**
     * True from the first non-right-button drag event until a drop in mouseReleased; dragStartTime
     * is taken at that first event.
     */
    private boolean dragging;
    private long dragStartTime=0;
    /**
     * Screen point of the last drop, set in mouseReleased before the DROP command is fired.
     */
    private Point dropPoint;
    private boolean dropEnabled=true;
    /**
     * Indices of selected rows, kept alongside each label's selected flag; both are changed
     * together by selectIndex, deselectIndex, selectRange and reset.
     */
    IndexList selection=new IndexList();
    /**
     * Custom menu entries; showPopupMenu lists customDirOptions for entries not ending in the
     * separator and customFileOptions for entries that do.
     */
    Vector customDirOptions=new Vector();
    Vector customFileOptions=new Vector();
    /**
     * Display text given to plain "?" entries, whose own name is not shown.
     */
    String rootLabel="";
    /**
     * Localised text for header labels, named "?" entries and every menu item, read with
     * getProperty.
     */
    Properties strings;
    /**
     * When false, setItems keeps only directory and "?"-marked entries and drops plain files from
     * entries.
     */
    private boolean showPlainEntries=true;

    /**
     * FileListPanel
     */
    public FileListPanel() {
        // Registers this panel through the overridden addKeyListener, so the stored key listener
        // starts as the panel itself.
        setBackground(Color.white);
        addKeyListener(this);
    	setLayout(new StackLayout(1));
    }

    /**
     * FileListPanel
     *
     * @param entries Vector
     */
    public FileListPanel(Vector entries) {
        // Only stores the vector; no labels exist until setItems runs, so getItemAt and the
        // selection methods need setItems first.
        this();
        this.entries=entries;
    }

    /**
     * addCustomFileOption
     *
     * @param customFileOption String
     */
    public void addCustomFileOption(String customFileOption) {
        // The string goes into customDirOptions, which showPopupMenu lists for entries not ending
        // in the separator, with a CUSTOMLF or CUSTOMRF command.
        customDirOptions.addElement(customFileOption);
    }

    /**
     * addCustomDirOption
     *
     * @param customDirOption String
     */
    public void addCustomDirOption(String customDirOption) {
        // The string goes into customFileOptions, which showPopupMenu lists for entries ending in
        // the separator, with a CUSTOMLD or CUSTOMRD command.
        customFileOptions.addElement(customDirOption);
    }

    /**
     * setScrollPane
     *
     * @param scrollPane ScrollContainer
     */
    public void setScrollPane(ScrollContainer scrollPane) {
        // The container's vertical unit increment and scroll position are driven from setItems,
        // scrollToIndex and the arrow keys.
        this.scrollPane=scrollPane;
    }

    /**
     * setDragEnabled
     *
     * @param dragEnabled boolean
     */
    public void setDragEnabled(boolean dragEnabled) {
        // When false, mousePressed never opens the right-click menu.
        this.dragEnabled=dragEnabled;
    }

    /**
     * setDeleteKeyEnabled
     *
     * @param deleteKeyEnabled boolean
     */
    public void setDeleteKeyEnabled(boolean deleteKeyEnabled) {
        this.deleteKeyEnabled=deleteKeyEnabled;
    }

    /**
     * setWindowsMode
     *
     * @param windowsMode boolean
     */
    public void setWindowsMode(boolean windowsMode) {
        this.windowsMode=windowsMode;
    }

    /**
     * setUploadMode
     *
     * @param uploadMode boolean
     */
    public void setUploadMode(boolean uploadMode) {
        this.uploadMode=uploadMode;
    }

    /**
     * setChmodEnabled
     *
     * @param chmodEnabled boolean
     */
    public void setChmodEnabled(boolean chmodEnabled) {
        this.chmodEnabled=chmodEnabled;
    }

    /**
     * setSeparator
     *
     * @param separator String
     */
    public void setSeparator(String separator) {
        // Affects only entries parsed or menus built after the call.
        this.separator=separator;
    }

    /**
     * setMultiSelect
     *
     * @param multiSelect boolean
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect=multiSelect;
    }

    /**
     * setFolderIcon
     *
     * @param folderIcon Image
     */
    public void setFolderIcon(Image folderIcon){
        this.folderIcon=folderIcon;
    }

    /**
     * setNetworkIcon
     *
     * @param networkIcon Image
     */
    public void setNetworkIcon(Image networkIcon){
        this.networkIcon=networkIcon;
    }

    /**
     * setAuxIcon
     *
     * @param auxIcon Image
     */
    public void setAuxIcon(Image auxIcon){
        this.auxIcon=auxIcon;
    }

    /**
     * setFileIcon
     *
     * @param fileIcon Image
     */
    public void setFileIcon(Image fileIcon) {
    	this.fileIcon=fileIcon;
    }

    /**
     * setSpecialFileIcon
     *
     * @param specialFileIcon Image
     */
    public void setSpecialFileIcon(Image specialFileIcon) {
        this.specialFileIcon=specialFileIcon;
    }

    /**
     * setJpegIcon
     *
     * @param jpegIcon Image
     */
    public void setJpegIcon(Image jpegIcon) {
        this.jpegIcon=jpegIcon;
    }

    /**
     * setGifIcon
     *
     * @param gifIcon Image
     */
    public void setGifIcon(Image gifIcon) {
        this.gifIcon=gifIcon;
    }

    /**
     * setBmpIcon
     *
     * @param bmpIcon Image
     */
    public void setBmpIcon(Image bmpIcon) {
        this.bmpIcon=bmpIcon;
    }

    /**
     * setDesktopIcon
     *
     * @param desktopIcon Image
     */
    public void setDesktopIcon(Image desktopIcon){
        this.desktopIcon=desktopIcon;
    }

    /**
     * setMyDocsIcon
     *
     * @param myDocsIcon Image
     */
    public void setMyDocsIcon(Image myDocsIcon){
        this.myDocsIcon=myDocsIcon;
    }

    /**
     * setNetHoodIcon
     *
     * @param netHoodIcon Image
     */
    public void setNetHoodIcon(Image netHoodIcon){
    	this.netHoodIcon=netHoodIcon;
    }

    /**
     * setFloppyIcon
     *
     * @param floppyIcon Image
     */
    public void setFloppyIcon(Image floppyIcon) {
        this.floppyIcon=floppyIcon;
    }

    /**
     * setHomeIcon
     *
     * @param homeIcon Image
     */
    public void setHomeIcon(Image homeIcon){
        this.homeIcon=homeIcon;
    }

    /**
     * getSelectionCount
     *
     * @return int
     */
    public int getSelectionCount() {
    	// Counts IndexList slots, so a row added twice through selectIndex counts twice.
    	return selection.getCount();
    }

    /**
     * setItems
     *
     * @param entries Vector
     */
    public void setItems(Vector entries) {
        // Old labels are discarded below, so selection indices into them would no longer be valid.
        this.entries=entries;
        this.items=new Vector();
        this.sizeLabels=new Vector();
        this.dateLabels=new Vector();
        // The panel stays hidden during the rebuild and is shown again at the end.
        setVisible(false);
        removeAll();
        // Clearing both the IndexList and selectedIndex keeps them from naming labels that are
        // about to be removed.
        selection.clear();
        selectedIndex=-1;
    	int count=0;
        // Header labels are created once per rebuild and placed in the first row panel only.
        if (headerVisible) {
            nameHeader=new Label(strings.getProperty("HEADER.FILENAME"),Label.CENTER);
            nameHeader.setBackground(new Color(230,230,230));
            if (sortEnabled) {
                // Without this listener the header labels get no hover colour and send no NAME,
                // SIZE or DATE commands.
                nameHeader.addMouseListener(this);
            }

            sizeHeader=new Label(strings.getProperty("HEADER.SIZE"),Label.CENTER);
            sizeHeader.setBackground(new Color(230,230,230));
            if (sortEnabled) {
                sizeHeader.addMouseListener(this);
            }

            dateHeader=new Label(strings.getProperty("HEADER.DATE"),Label.CENTER);
            dateHeader.setBackground(new Color(230,230,230));
            if (sortEnabled) {
                dateHeader.addMouseListener(this);
            }
        }
    	// Outer loop makes one row panel per block; count walks entries and only moves on past
    	// entries that were kept or removed.
    	while (count<entries.size()) {
            Panel itemPanel1=new Panel(new StackLayout(1));
            Panel itemPanel2=new Panel(new StackLayout(1));
            Panel itemPanel3=new Panel(new StackLayout(1));
            ImageLabel currentItem=null;
            Panel rowPanel;
            // With a header, each row panel lines up three column panels left to right with no
            // gaps, so row heights in the columns must match for rows to align.
            if (headerVisible) {
                int col2x=0;
                int col2y=0;
                rowPanel=new Panel(new FlowLayout(FlowLayout.LEFT,col2x,col2y));
                rowPanel.add(itemPanel1);
                rowPanel.add(itemPanel2);
                rowPanel.add(itemPanel3);
                // count is 0 only at the start of the first block, so only that block gets the
                // headers.
                if (count==0) {
                    itemPanel1.add(nameHeader);
                    itemPanel2.add(sizeHeader);
                    itemPanel3.add(dateHeader);
                }
            }
            else {
                // Without a header only the name column panel exists, and itemPanel2 and
                // itemPanel3 stay unused.
                rowPanel=new Panel(new StackLayout(1));
                rowPanel.add(itemPanel1);
            }
            add(rowPanel);
            int count2=0;
            // count2 counts labels placed in this block; dropped entries do not add to it.
            while (count2<rowsPerBlock && count<entries.size()) {
                String entry=(String) entries.elementAt(count);
                // Each entry must hold three "<"-separated tokens; fewer makes nextToken throw and
                // stops the rebuild.
                StringTokenizer tokenizer=new StringTokenizer(entry,"<");
                String fileName=tokenizer.nextToken();
                String fileSize=tokenizer.nextToken();
                String lastModified=tokenizer.nextToken();
                ImageLabel sizeLabel=null;
                ImageLabel lastModifiedLabel=null;
                // The directory test runs on the raw name, before any "?" marker is stripped.
                boolean isDirectory=fileName.endsWith("/") || fileName.endsWith("\\");
                boolean isSpecialEntry=false;
                boolean isRoot=false;
                boolean isHome=false;
                boolean isNetwork=false;
                boolean isMyDocs=false;
                boolean isDesktop=false;
                boolean isNetHood=false;
                // Order matters: "???" must be checked before "??", and a "???" name not ending in
                // the separator falls to the "??" branch and is treated as a root with one "?"
                // left in its name.
                if (fileName.startsWith("???") && fileName.endsWith(separator)) {
                	fileName=fileName.substring(3,fileName.length());
                    isNetwork=true;
                }
                else if (fileName.startsWith("??")) {
                    fileName=fileName.substring(2,fileName.length());
                    isRoot=true;
                }
                else if (fileName.startsWith("?DESKTOP")) {
                	// Only one "?" is removed for the named markers, so the name still starts with
                	// DESKTOP, HOME and so on; the shown text comes from strings instead.
                	fileName=fileName.substring(1,fileName.length());
                    isDesktop=true;
                }
                else if (fileName.startsWith("?HOME")) {
                    fileName=fileName.substring(1,fileName.length());
                    isHome=true;
                }
                else if (fileName.startsWith("?MYDOCS")) {
                    fileName=fileName.substring(1,fileName.length());
                    isMyDocs=true;
                }
                else if (fileName.startsWith("?NETHOOD")) {
                    fileName=fileName.substring(1,fileName.length());
                    isNetHood=true;
                }
                else if (fileName.startsWith("?")) {
                    fileName=fileName.substring(1,fileName.length());
                    isSpecialEntry=true;
                }
                // The display text and icon are chosen from the flags in this order; the named
                // markers take precedence over the directory test.
                if (isDesktop) {
                   	currentItem=new ImageLabel(strings.getProperty("LABEL.DESKTOP"),desktopIcon);
               		// The offset passed is the length of the text up to and including the last
               		// "|", computed by getPathPrefixLength.
               		currentItem.setOffset(getPathPrefixLength(fileName));
                }
                else if (isMyDocs) {
                    currentItem=new ImageLabel(strings.getProperty("LABEL.MYDOCS"),myDocsIcon);
                    currentItem.setOffset(getPathPrefixLength(fileName));
                }
                else if (isHome) {
                    currentItem=new ImageLabel(strings.getProperty("LABEL.HOME"),homeIcon);
                    currentItem.setOffset(getPathPrefixLength(fileName));
                }
                else if (isNetHood) {
                    currentItem=new ImageLabel(strings.getProperty("LABEL.NETHOOD"),netHoodIcon);
                    currentItem.setOffset(getPathPrefixLength(fileName));
                }
                else if (isSpecialEntry) {
                    // Plain "?" entries show rootLabel rather than their own name.
                    currentItem=new ImageLabel(rootLabel,specialIcon);
                    currentItem.setOffset(getPathPrefixLength(fileName));
                }
                else if (isRoot) {
               		// The offset is taken before fileName is replaced by its last
               		// separator-delimited token below.
               		int offset=getPathPrefixLength(fileName);
                	// Keeps only the last token between separators, then the text after its last
                	// "|"; a label of "a:" in any case gets the floppy icon.
                	StringTokenizer tokenizer2=new StringTokenizer(fileName,separator);
                	while (tokenizer2.hasMoreTokens()) {
                		fileName=tokenizer2.nextToken();
                	}
                	String label=fileName.substring(fileName.lastIndexOf("|")+1,fileName.length());
                	if (label.toLowerCase().equals("a:")) {
                    	currentItem=new ImageLabel(label,floppyIcon);
                	}
                	else {
                    	currentItem=new ImageLabel(label,driveIcon);
                	}
                	currentItem.setOffset(offset);
                }
                else if (isNetwork) {
               		// As with roots, the offset is taken from the full name, and the shown text is
               		// the last separator-delimited token.
               		int offset=getPathPrefixLength(fileName);
                    StringTokenizer tokenizer2=new StringTokenizer(fileName,separator);
                    while (tokenizer2.hasMoreTokens()) {
                        fileName=tokenizer2.nextToken();
                    }
                    currentItem=new ImageLabel(fileName,networkIcon);
                    currentItem.setOffset(offset);
                }
                else if (isDirectory) {
                    // Drops the path before the last "|" and the trailing slash, so "x|docs/"
                    // shows as "docs".
                    currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()-1),folderIcon);
                    currentItem.setOffset(getPathPrefixLength(fileName));
                }
                else {
                    // A trailing "*" or "%" gives the special file icon and is cut from the shown
                    // name.
                    if (fileName.endsWith("*")) {
                        currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()-1),specialFileIcon);
                    }
                    else if (fileName.endsWith("%")) {
                    	currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()-1),specialFileIcon);
                    }
                    else if (jpegIcon!=null && (fileName.toLowerCase().endsWith(".jpg")||fileName.toLowerCase().endsWith(".jpeg"))) {
                    	currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()),jpegIcon);
                    }
                    else if (gifIcon!=null && (fileName.toLowerCase().endsWith(".gif"))) {
                        currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()),gifIcon);
                    }
                    else if (bmpIcon!=null && (fileName.toLowerCase().endsWith(".bmp"))) {
                        currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()),bmpIcon);
                    }
                    else if (audioIcon!=null && (fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".wav"))) {
                        currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()),audioIcon);
                    }
                    else {
                    	currentItem=new ImageLabel(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()),fileIcon);
                    }
               		// Every plain-file branch shares this offset call, made on the full name with
               		// its path prefix.
               		currentItem.setOffset(getPathPrefixLength(fileName));
                }
                // When showPlainEntries is false, only directory, root, network and special
                // entries are added. Every other entry is taken out of entries, so an index into
                // items and the same index into entries point at the same row.
                boolean okToAdd=isDirectory || isNetwork || isRoot || isHome || isSpecialEntry ||
                                isMyDocs || isDesktop || isNetHood || showPlainEntries;
                if (okToAdd) {
                    // The item state holds the entry's index in entries. itemStateChanged and
                    // selectFolderAt rely on it to map a clicked label back to its entry.
                    currentItem.setItemState(count);
                    // Routes the label's item, action, key, mouse and drag events back to this
                    // panel, which turns them into selection changes and outgoing events.
                    currentItem.addItemListener(this);
                    currentItem.addActionListener(this);
                    currentItem.addKeyListener(this);
                    currentItem.addMouseListener(this);
                    // The outside mouse listener is attached directly to each label as well, so it
                    // sees the raw label events.
                    currentItem.addMouseListener(mouseListener);
                    currentItem.addMouseMotionListener(this);
                    try  {
                    	// A failing add is printed with both counters and the label is still
                    	// recorded in items below, keeping indices aligned with entries.
                    	itemPanel1.add(currentItem);
                    }
                    catch (Exception e) {
                        System.out.println(count+" "+count2);
                    }
                    // items grows only for kept entries, matching entries after filtered ones are
                    // removed.
                    items.addElement(currentItem);
                    if (headerVisible) {
                        if (isDirectory) {
                            // Directories get a blank size cell so the size column keeps one label
                            // per row.
                            sizeLabel=new ImageLabel("   ");
                        }
                        else {
                            sizeLabel=new ImageLabel("   "+fileSize+"   ");
                    	}
                        // Size and date labels carry the same row index, so clicking either cell
                        // selects the row the same way as its name.
                        sizeLabel.setItemState(count);
                        sizeLabel.addItemListener(this);
                        sizeLabel.addActionListener(this);
                        sizeLabel.addKeyListener(this);
                        sizeLabel.addMouseListener(this);
                    	sizeLabel.setAlignment(1);
                        itemPanel2.add(sizeLabel);
                        sizeLabels.addElement(sizeLabel);
                        lastModifiedLabel=new ImageLabel(lastModified);
                        lastModifiedLabel.setItemState(count);
                        lastModifiedLabel.addItemListener(this);
                        lastModifiedLabel.addActionListener(this);
                        lastModifiedLabel.addKeyListener(this);
                        lastModifiedLabel.addMouseListener(this);
                        lastModifiedLabel.setAlignment(1);
                        itemPanel3.add(lastModifiedLabel);
                        dateLabels.addElement(lastModifiedLabel);
                    }
                    // Only kept entries use up space in the current block.
                    count2=count2+1;
                }
                else {
                    // Removing at count and stepping it back by one makes the count+1 below land
                    // on the same index, which now holds the next entry: removing index 3 of 10
                    // leaves count at 3 over 9 entries.
                    entries.removeElementAt(count--);
                }
                count=count+1;
            }
    	}
        if (entries.size()>0) {
            // One scroll unit is the first label's height plus one pixel.
            scrollPane.getVAdjustable().setUnitIncrement(getItemAt(0).getPreferredSize().height+1);
        }
        // The scroll position is reset before selectDefaultEntry(), so its scrollToIndex-free
        // selection always starts from the top of the list.
        scrollPane.setScrollPosition(0,0);
    	// selectDefaultEntry() selects the first entry that is not a "?" entry and fires an item
    	// event, so every rebuild with more than one entry ends with a selection.
    	selectDefaultEntry();
        // Lays out the rebuilt rows, shows the panel again and restores the normal cursor.
        this.scrollPane.validate();
        this.setVisible(true);
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /*
     * getItemAt
     *
     * @param index int
     * @return ImageLabel
     */
    public ImageLabel getItemAt(int index) {
    	// After setItems the same index selects the matching string in entries.
    	return (ImageLabel) items.elementAt(index);
    }

    /*
     * getSelectedIndex
     *
     * @return int
     */
    public int getSelectedIndex() {
    	return selectedIndex;
    }

    /**
     * selectFolderAt
     *
     * @param location Point
     */
    public void selectFolderAt(Point location){
    	// location is in screen coordinates, as produced by toScreenPoint, and is turned into
    	// coordinates relative to this panel.
    	try {
            Point screenPoint=getLocationOnScreen();
            int x=location.x-screenPoint.x;
            int y=location.y-screenPoint.y;
            // Descends row panel, column panel, label using the same x and y at each level; a
            // missing component or a non-label hit throws, and the catch clears the selection.
            ImageLabel label=(ImageLabel) getComponentAt(x,y).getComponentAt(x,y).getComponentAt(x,y);
            int position=label.getItemState();
            String fileName=getLabel(position);
            // getLabel keeps the trailing slash, so this test sees directories, while ".." entries
            // are excluded from the folder selection.
            if ((fileName.endsWith("/") || fileName.endsWith("\\")) && !fileName.startsWith("..")) {
                // An already selected folder is left alone, so repeated calls over the same folder
                // keep it selected without re-adding it to the IndexList.
                if (!label.getSelected()) {
                    reset();
                    selectedIndex=position;
                    scrollToIndex(position);
                    selectIndex(position);
                }
            }
            else {
            	// Pointing at a file or ".." scrolls to it but leaves nothing selected.
            	scrollToIndex(position);
                reset();
            	selectedIndex=-1;
            }
    	}
    	catch (Exception e) {
            // Any failure, such as the panel not being on screen, ends with no selection.
            reset();
    		selectedIndex=-1;
    	}
    }

    /**
     * selectLabel
     *
     * @param labelText String
     */
    public void selectLabel(String labelText) {
        // Selects only the first row whose label matches exactly; with no match the selection
        // stays empty while selectedIndex keeps its old value, and no item event is fired.
        reset();
        for (int i=0;i<entries.size();i++) {
        	if (getLabel(i).equals(labelText)) {
        		selectIndex(i);
                scrollToIndex(i);
        		break;
        	}
        }
    }

    /**
     * selectIndex
     *
     * @param index int
     */
    public void selectIndex(int index) {
    	// Sets the anchor and marks the row, without clearing other rows; callers reset first for
    	// single selection.
    	selectedIndex=index;
        ImageLabel label=getItemAt(index);
        label.setSelected(true);
        // The size and date cells of the row are marked together with the name label.
        if (headerVisible) {
            ((ImageLabel) sizeLabels.elementAt(index)).setSelected(true);
            ((ImageLabel) dateLabels.elementAt(index)).setSelected(true);
        }
        // No duplicate check: selecting a row twice stores it twice.
        selection.addIndex(index);
    }

    /**
     * scrollToIndex
     *
     * @param index int
     */
    public void scrollToIndex(int index) {
        // Scrolls only when the row lies partly outside the visible area.
        ImageLabel label=getItemAt(index);
        int hPos=scrollPane.getScrollPosition().x;
        int vPos=scrollPane.getScrollPosition().y;
        int scrollSize=label.getLocation().y;
        // Example: label at y 200, height 20, view height 100, scroll 0: 220 exceeds 100, so the
        // view moves to 181, or to 180 for the last row.
        if (scrollSize+label.height>vPos+scrollPane.getSize().height) {
            if (index==entries.size()-1) {
                scrollPane.setScrollPosition(hPos,scrollSize-label.getSize().height);
            }
            else {
            	scrollPane.setScrollPosition(hPos,scrollSize-label.getSize().height+1);
            }
        }
        else if (scrollSize<vPos) {
            // A row above the view is brought to the top edge.
            scrollPane.setScrollPosition(hPos,scrollSize);
        }
    }

    /**
     * deselectIndex
     *
     * @param index int
     */
    public void deselectIndex(int index) {
        // Clears the row's marks in all columns and drops one copy of its index.
        ImageLabel label=getItemAt(index);
        label.setSelected(false);
        if (headerVisible) {
            ((ImageLabel) sizeLabels.elementAt(index)).setSelected(false);
            ((ImageLabel) dateLabels.elementAt(index)).setSelected(false);
        }
        // removeIndex drops only the first matching slot.
        selection.removeIndex(index);
    }

    /*
     * selectDefaultEntry
     */
    public void selectDefaultEntry() {
    	// With zero or one entry nothing is selected and no event is fired.
    	if (entries.size()==0 || entries.size()==1) {
    		return;
    	}
    	int index=0;
        // Skips the leading "?" entries; example: "?DESKTOP<...", "?HOME<...", "a.txt<..." gives
        // index 2.
        while (index<entries.size() && entries.elementAt(index).toString().startsWith("?")) {
    		index=index+1;
    	}
    	// When every entry starts with "?", the last row is chosen, except in upload plus Windows
    	// mode with a "??" last entry, where the first row is chosen.
    	if (index==entries.size()) {
            if (!uploadMode || !windowsMode || !entries.elementAt(entries.size()-1).toString().startsWith("??")) {
    	        index=index-1;
            }
            else {
            	index=0;
            }
    	}
    	// Keeps the index inside items in case items is shorter than entries.
    	if (index>=items.size()) {
    		index=items.size()-1;
    	}

        selectIndex(index);
        // The event ID carries the chosen row index, as listeners expect.
        fireItemEvent(new ItemEvent(this,index,this,ItemEvent.SELECTED));
    }

    /**
     * selectAll
     */
    public void selectAll() {
    	// Selects every row after the leading "?" entries; with zero or one entry the selection is
    	// only cleared.
    	reset();
    	if (entries.size()==0 || entries.size()==1) {
            return;
    	}
    	int index=0;
        while (index<entries.size() && entries.elementAt(index).toString().startsWith("?")) {
    		index=index+1;
    	}
    	// If all entries start with "?", start equals items.size() and the range is empty.
    	selectRange(index,items.size()-1);
    }

    /**
     * selectRange
     *
     * @param start int
     * @param end int
     */
    public void selectRange(int start,int end) {
        // Needs start no greater than end plus one; the array holds each index once in order.
        int[] indices=new int[end-start+1];
        // The anchor becomes end even when the range was built backwards from a click above the
        // anchor.
        selectedIndex=end;
        int count=start;
    	while (count<=end) {
            ImageLabel item=getItemAt(count);
            item.setSelected(true);
            if (headerVisible) {
                ((ImageLabel) sizeLabels.elementAt(count)).setSelected(true);
                ((ImageLabel) dateLabels.elementAt(count)).setSelected(true);
            }
            indices[count-start]=count;
            count=count+1;
    	}
        // Indices are appended to whatever is already selected.
        selection.addIndices(indices);
    }

    /**
     * getLabel
     *
     * @param index int
     * @return String
     */
    public String getLabel(int index){
        // Takes the name token, drops everything up to the last "|" and then all leading "?"
        // characters; "docs|a.txt<12<x" gives "a.txt", "?DESKTOP<0<x" gives "DESKTOP", and
        // directories keep their trailing slash.
        StringTokenizer tokenizer=new StringTokenizer((String) entries.elementAt(index),"<");
        String fileName=tokenizer.nextToken();
        if (fileName.indexOf("|")!=-1) {
        	fileName=fileName.substring(fileName.lastIndexOf("|")+1,fileName.length());
        }
        if (fileName.startsWith("?")) {
            while (fileName.startsWith("?")) {
               fileName=fileName.substring(1);
            }
        }
        return fileName;
    }

    /**
     * getSelectedItems
     *
     * @return Vector
     */
    public Vector getSelectedItems(){
        // Builds the names of selected rows in IndexList order.
        Vector selectionVector=new Vector();
        int[] indices=selection.getIndices();
        for (int index=0;index<indices.length;index++) {
        	// Row 0 is never reported, even when selected.
        	if (indices[index]!=0) {
            	String item=getLabel(indices[index]);
                // Rows whose label is DESKTOP, MYDOCS, HOME or a lone backslash are left out.
                if (!item.equals("DESKTOP") && !item.equals("\\") && !item.equals("MYDOCS") && !item.equals("HOME")) {
            	   selectionVector.addElement(item);
                }
        	}
        }
        return selectionVector;
    }

    /**
     * getFileNames
     *
     * @return Vector
     */
    public Vector getFileNames() {
        // Lists labels of all entries not starting with "?", in list order, whatever the
        // selection.
        Vector fileNamesVector=new Vector();
        for (int index=0;index<entries.size();index++) {
        	if (!entries.elementAt(index).toString().startsWith("?")) {
                fileNamesVector.addElement(getLabel(index));
        	}
        }
        return fileNamesVector;
    }

    /**
     * reset
     */
    public void reset(){
        // Unmarks every selected row in all columns and empties the IndexList; selectedIndex is
        // left unchanged.
        ImageLabel item;
        int[] indices=selection.getIndices();
        for (int index=0;index<indices.length;index++) {
            item=getItemAt(indices[index]);
            item.setSelected(false);
            if (headerVisible) {
                ((ImageLabel) sizeLabels.elementAt(indices[index])).setSelected(false);
                ((ImageLabel) dateLabels.elementAt(indices[index])).setSelected(false);
            }
        }
        selection.clear();
    }

    /**
     * actionPerformed
     *
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
    	// Relays any child action, from labels or menu items, as an event from this panel with the
    	// same command and ID 0.
    	fireActionEvent(new ActionEvent(this,0,e.getActionCommand()));
    }

    /**
     * addActionListener
     *
     * @param l ActionListener
     */
    synchronized public void addActionListener(ActionListener l) {
        // Replaces any earlier action listener; only the last one added receives events.
        actionListener=l;
        newEventsOnly=true;
    }

    /**
     * Also attaches the listener to every current label; it loops over entries, so entries must be
     * set and aligned with items, while setItems attaches it to labels built later.
     */
    public synchronized void addMouseListener(MouseListener l) {
        mouseListener=l;
        for (int count=0;count<entries.size();count++) {
            ImageLabel item=getItemAt(count);
            item.addMouseListener(l);
        }
    }

    /**
     * Replaces any earlier listener; it receives drag and move events with screen coordinates.
     */
    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        mouseMotionListener=l;
        newEventsOnly=true;
    }

    /**
     * addItemListener
     *
     * @param l ItemListener
     */
    synchronized public void addItemListener(ItemListener l) {
        // Replaces any earlier item listener.
        itemListener=l;
        newEventsOnly=true;
    }

    /**
     * The constructor's own call makes this panel the stored key listener; a later call replaces
     * it, and the panel is not registered with AWT through this method.
     */
    public synchronized void addKeyListener(KeyListener kl) {
        keyListener=kl;
        newEventsOnly=true;
    }

    /**
     * removeItemListener
     *
     * @param l ItemListener
     */
    synchronized public void removeItemListener(ItemListener l) {
    	// Clears the item listener whatever listener is passed.
    	itemListener=null;
    }

    /**
     * getSelectedObjects
     *
     * @return Object[]
     */
    public Object[] getSelectedObjects(){
    	// Always returns an empty array; selections are read through getSelectedItems or
    	// getSelectedIndex.
    	return new Object[]{};
    }

    /**
     * fireActionEvent
     *
     * @param e ActionEvent
     */
    protected void fireActionEvent(ActionEvent e) {
        if (actionListener!=null)
        	actionListener.actionPerformed(e);
    }

    protected void fireMouseDragged(MouseEvent e) {
        if (mouseMotionListener!=null)
            mouseMotionListener.mouseDragged(e);
    }

    protected void fireMouseMoved(MouseEvent e) {
        if (mouseMotionListener!=null)
            mouseMotionListener.mouseMoved(e);
    }

    /**
     * Passes every key event received here, of any type, to the stored listener's keyPressed and
     * does not hand it to the superclass.
     */
    protected void processKeyEvent(KeyEvent e) {
        if (keyListener!=null)
            keyListener.keyPressed(e);
        return;
    }

    /**
     * fireItemEvent
     *
     * @param e ItemEvent
     */
    protected void fireItemEvent(ItemEvent e) {
        if (itemListener!=null)
        	itemListener.itemStateChanged(e);
    }

    /**
     * itemStateChanged
     *
     * @param e ItemEvent
     */
    public void itemStateChanged(ItemEvent e) {
        // The source must be an ImageLabel, and the event ID must be the row index.
        ImageLabel item=(ImageLabel) e.getSource();
        boolean selected=false;
        if (!selected) {
            // Shift range: anchor 3, click 7 selects 3..7 with anchor 7; click 1 selects 1..3 with
            // anchor 3; with no anchor (-1) the range starts at row 0.
            if (shiftDown && multiSelect) {
                int startIndex=Math.max(selectedIndex,0);
                int index=e.getID();
                reset();
                if (index>=selectedIndex) {
                   	selectRange(startIndex,index);
                }
                else {
                	selectRange(index,startIndex);
                }
            }
            else if (ctrlDown && multiSelect){
                // Ctrl toggles the clicked row and makes it the anchor even when it is being
                // deselected.
                selectedIndex=e.getID();
                if (item.getSelected()==false) {
                	selectIndex(selectedIndex);
                }
                else {
                    deselectIndex(selectedIndex);
                }
            }
            else {
                // A plain click replaces the whole selection with the clicked row.
                reset();
                selectedIndex=e.getID();
                selectIndex(selectedIndex);
            }
        }
        // Fires whatever the branch did, with the anchor as the event ID.
        fireItemEvent(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));
    }

    /**
     * keyPressed
     *
     * @param e KeyEvent
     */
    public void keyPressed(KeyEvent e) {
        // The current label is read before the key is examined, so every key press needs
        // selectedIndex to name an existing row.
        Component selectedItem=getItemAt(selectedIndex);
        // The left arrow counts as shift, so holding it while clicking extends a range.
        if (e.getKeyCode()==KeyEvent.VK_SHIFT ||
      	    e.getKeyCode()==KeyEvent.VK_LEFT) {
            shiftDown=true;
        }
        else if (e.getKeyCode()==KeyEvent.VK_CONTROL ||
        	     e.getKeyCode()==KeyEvent.VK_ALT ||
                 e.getKeyCode()==KeyEvent.VK_RIGHT) {
            // Control, alt and the right arrow all count as ctrl, making clicks toggle rows.
            ctrlDown=true;
        }
        else if (e.getKeyCode()==KeyEvent.VK_ENTER) {
            // Enter sends an action with an empty command.
            fireActionEvent(new ActionEvent(this,0,""));
        }
        else if (e.getKeyCode()==KeyEvent.VK_DOWN) {
            // Scrolls down by one row height, plus one pixel except on the last row, before moving
            // the selection.
            if (scrollPane!=null) {
                if (selectedIndex==entries.size()-1) {
                   	scrollPane.setScrollPosition(scrollPane.getScrollPosition().x,scrollPane.getScrollPosition().y+selectedItem.getSize().height);
                }
                else {
                   	scrollPane.setScrollPosition(scrollPane.getScrollPosition().x,scrollPane.getScrollPosition().y+selectedItem.getSize().height+1);
                }
            }
        	try  {
                reset();
                // Moving down stops at the last entry. selectIndex is still called, so the
                // selection never drops to nothing.
                if (selectedIndex<entries.size()-1) {
            	    selectedIndex=selectedIndex+1;
                }
                selectIndex(selectedIndex);
            }
            catch (Exception ex) {}
            fireItemEvent(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));
        }
        else if (e.getKeyCode()==KeyEvent.VK_UP) {
            // Scrolls up by one row and a pixel even at the first row, before moving the
            // selection.
            scrollPane.setScrollPosition(scrollPane.getScrollPosition().x,scrollPane.getScrollPosition().y-(selectedItem.getSize().height)-1);
            try  {
                reset();
                if (selectedIndex>0) {
                    selectedIndex=selectedIndex-1;
                }
                selectIndex(selectedIndex);
            }
            catch (Exception ex){}
            fireItemEvent(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));
        }
        else if (e.getKeyCode()>=65 && e.getKeyCode()<=90 ||
                 e.getKeyCode()>=65 && e.getKeyCode()<=122) {
            // The key-code test covers codes 65 to 122; the typed character is compared as typed
            // against lower-cased labels, and no item event is fired.
            char[] keys={e.getKeyChar()};
            String item=new String(keys);
            boolean pass1Complete=true;
            boolean pass2Complete=false;
            // First pass searches forward from the row after the anchor to the end.
            int i=selectedIndex+1;
            while (pass1Complete && i<entries.size()) {
                String currentItem=getLabel(i);
                currentItem=currentItem.toLowerCase();
                if (currentItem.startsWith(item)) {
                    reset();
                    scrollToIndex(i);
                    selectIndex(i);
                    pass1Complete=false;
                }
                else {
                    i=i+1;
                }
            }
            // Second pass wraps to the top and searches up to the row after the anchor; anchor 4
            // and key 'r' check rows 5 onward, then rows 0 to 5.
            if (pass1Complete) {
                int i2=0;
                while (!pass2Complete && i2<=(selectedIndex+1) && i2<entries.size()) {
                    String currentItem=getLabel(i2);
                    currentItem=currentItem.toLowerCase();
                    if (currentItem.startsWith(item)) {
                        reset();
                        scrollToIndex(i2);
                        selectIndex(i2);
                        pass2Complete=true;
                    }
                    else {
                        i2=i2+1;
                    }
                }
            }
        }
    }

    /**
     * keyReleased
     *
     * @param e KeyEvent
     */
    public void keyReleased(KeyEvent e) {
        // Releasing the keys that set shiftDown or ctrlDown clears them.
        if (e.getKeyCode()==KeyEvent.VK_SHIFT ||
      	    e.getKeyCode()==KeyEvent.VK_LEFT) {
            shiftDown=false;
        }
        if (e.getKeyCode()==KeyEvent.VK_CONTROL||
    		e.getKeyCode()==KeyEvent.VK_ALT ||
        	e.getKeyCode()==KeyEvent.VK_RIGHT) {
            ctrlDown=false;
        }
        // Delete or backspace sends DELETE only when both the key and the delete action are
        // enabled.
        if ((e.getKeyCode()==KeyEvent.VK_DELETE || e.getKeyCode()==KeyEvent.VK_BACK_SPACE) && deleteKeyEnabled && deleteEnabled) {
            fireActionEvent(new ActionEvent(this,0,"DELETE"));
        }
    }

    /*
     * keyTyped
     *
     * @param ke KeyEvent
     */
    public void keyTyped(KeyEvent ke) {}

    /**
     * Builds a fresh menu for each right-click from the entry at selectedIndex, so mousePressed
     * selects the clicked row first.
     */
    public void showPopupMenu(MouseEvent e) {
        ImageLabel item=(ImageLabel) e.getSource();
        int x=e.getX();
        int y=e.getY();
        // More than one reported selection hides the single-entry items; rows skipped by
        // getSelectedItems do not count.
        boolean atLeastTwo=getSelectedItems().size()>1;
        if (selectedIndex==-1) {
            return;
        }
        else {
            // In upload plus Windows mode the first three rows get no menu.
            if (windowsMode &&  uploadMode && (selectedIndex==0 || selectedIndex==1 || selectedIndex==2)) {
                return;
            }
        }
        PopupMenu popupMenu=new PopupMenu(strings.getProperty("POPUP.OPTIONS"));
        // The menu is attached to the clicked label, which show below needs.
        item.add(popupMenu);
        String line=entries.elementAt(selectedIndex).toString();
        StringTokenizer tokenizer=new StringTokenizer(line,"<");
        String fileName=tokenizer.nextToken();
        // ".." entries get no transfer, chmod, delete, rename or properties items.
        if (!fileName.endsWith(".."+separator)) {
            // Upload mode offers PUT, plus PUTAS for one non-directory; otherwise GET, plus GETAS
            // for non-directories; downloadEnabled gates both.
            if (uploadMode && downloadEnabled) {
                MenuItem upload=new MenuItem(strings.getProperty("POPUP.UPLOAD"));
                upload.setActionCommand("PUT");
                upload.addActionListener(this);
                popupMenu.add(upload);
                if (!fileName.endsWith(separator) && atLeastTwo==false) {
                    MenuItem uploadAs=new MenuItem(strings.getProperty("POPUP.UPLOADAS"));
                    uploadAs.setActionCommand("PUTAS");
                    uploadAs.addActionListener(this);
                    popupMenu.add(uploadAs);
                }
            }
            else if (downloadEnabled){
                MenuItem download=new MenuItem(strings.getProperty("POPUP.DOWNLOAD"));
                download.setActionCommand("GET");
                download.addActionListener(this);
                popupMenu.add(download);
                if (!fileName.endsWith(separator)) {
                    MenuItem downloadAs=new MenuItem(strings.getProperty("POPUP.DOWNLOADAS"));
                    downloadAs.setActionCommand("GETAS");
                    downloadAs.addActionListener(this);
                    popupMenu.add(downloadAs);
                }
            }
        }
        // Single selection adds OPEN, and OPENWITH in Windows mode, for files, or EXPLORE and the
        // local Windows items for directories.
        if (atLeastTwo==false) {
            if (!fileName.endsWith(separator)) {
                if (openEnabled) {
                    MenuItem open=new MenuItem(strings.getProperty("POPUP.OPEN"));
                    open.setActionCommand("OPEN");
                    open.addActionListener(this);
                    popupMenu.add(open);
                    if (windowsMode) {
                        MenuItem openWith=new MenuItem(strings.getProperty("POPUP.OPENWITH"));
                        openWith.setActionCommand("OPENWITH");
                        openWith.addActionListener(this);
                        popupMenu.add(openWith);
                    }
                }
            }
            else {
                MenuItem explore=new MenuItem(strings.getProperty("POPUP.EXPLORE"));
                explore.setActionCommand("EXPLORE");
                explore.addActionListener(this);
                popupMenu.add(explore);
                if (uploadMode && windowsMode) {
                    MenuItem exploreLocal=new MenuItem(strings.getProperty("POPUP.WINDOWSEXPLORER"));
                    exploreLocal.setActionCommand("WINDOWSEXPLORE");
                    exploreLocal.addActionListener(this);
                    popupMenu.add(exploreLocal);
                    MenuItem telnet=new MenuItem(strings.getProperty("POPUP.COMMANDPROMPT"));
                    telnet.setActionCommand("COMMANDPROMPT");
                    telnet.addActionListener(this);
                    popupMenu.add(telnet);
                }
            }
        }
        if (!fileName.endsWith(".."+separator)) {
            if (chmodEnabled && chmodAllowed) {
                MenuItem chmod=new MenuItem(strings.getProperty("POPUP.CHMOD"));
                chmod.setActionCommand("CHMOD");
                chmod.addActionListener(this);
                popupMenu.add(chmod);
            }
            if (deleteEnabled) {
                MenuItem delete=new MenuItem(strings.getProperty("POPUP.DELETE"));
                delete.setActionCommand("DELETE");
                delete.addActionListener(this);
                popupMenu.add(delete);
            }
            if (atLeastTwo==false) {
                if (renameEnabled) {
                    MenuItem rename=new MenuItem(strings.getProperty("POPUP.RENAME"));
                    rename.setActionCommand("RENAME");
                    rename.addActionListener(this);
                    popupMenu.add(rename);
                }
                MenuItem properties=new MenuItem(strings.getProperty("POPUP.PROPERTIES"));
                properties.setActionCommand("PROPERTIES");
                properties.addActionListener(this);
                popupMenu.add(properties);
            }
        }
        if (customDirOptions.size()!=0 || customFileOptions.size()!=0) {
            Menu customMenu=new Menu("Custom Options");
            String directoryCommand=uploadMode ? "CUSTOMLD" : "CUSTOMRD" ;
            String fileCommand=uploadMode ? "CUSTOMLF" : "CUSTOMRF";
            // Entries not ending in the separator list customDirOptions under the file command;
            // others list customFileOptions under the directory command.
            if (!fileName.endsWith(separator)) {
                for (int count=0;count<customDirOptions.size();count++) {
                    String customOption=customDirOptions.elementAt(count).toString();
                    MenuItem customMenuItem=new MenuItem(customOption);
                    // The command joins prefix and option text: option "zip" outside upload mode
                    // on a file gives "CUSTOMRF|zip".
                    customMenuItem.setActionCommand(fileCommand+"|"+customOption);
                    customMenuItem.addActionListener(this);
                    customMenu.add(customMenuItem);
                }
            }
            else {
                for (int count=0;count<customFileOptions.size();count++) {
                    String customOption=customFileOptions.elementAt(count).toString();
                    MenuItem customMenuItem=new MenuItem(customOption);
                    customMenuItem.setActionCommand(directoryCommand+"|"+customOption);
                    customMenuItem.addActionListener(this);
                    customMenu.add(customMenuItem);
                }
            }
            // An empty submenu is not added.
            if (customMenu.getItemCount()!=0) {
                popupMenu.add(customMenu);
            }
        }
        // An AWT menu item labelled "-" is shown as a separator line.
        MenuItem item0=new MenuItem("-");
        popupMenu.add(item0);
        MenuItem item1=new MenuItem(strings.getProperty("POPUP.SELECTALL"));
        item1.setActionCommand("SELECTALL");
        item1.addActionListener(this);
        popupMenu.add(item1);
        if (refreshEnabled) {
            MenuItem listRefresh=new MenuItem(strings.getProperty("POPUP.REFRESH"));
            listRefresh.setActionCommand("REFRESH");
            listRefresh.addActionListener(this);
            popupMenu.add(listRefresh);
        }
        if (dirInfoEnabled) {
            MenuItem dirInfo=new MenuItem(strings.getProperty("POPUP.DIRINFO"));
            dirInfo.setActionCommand("DIRINFO");
            dirInfo.addActionListener(this);
            popupMenu.add(dirInfo);
        }
        if (makeDirEnabled) {
            MenuItem makeDir=new MenuItem(strings.getProperty("POPUP.MAKEDIR"));
            makeDir.setActionCommand("MAKEDIR");
            makeDir.addActionListener(this);
            popupMenu.add(makeDir);
        }
        if (changeDirEnabled) {
            MenuItem changeDir=new MenuItem(strings.getProperty("POPUP.CHANGEDIR"));
            changeDir.setActionCommand("CHANGEDIR");
            changeDir.addActionListener(this);
            popupMenu.add(changeDir);
        }
        if (sortEnabled) {
            Menu menu=new Menu(strings.getProperty("POPUP.SORTBY"));
            MenuItem sortByName=new MenuItem(strings.getProperty("POPUP.SORTNAME"));
            sortByName.setActionCommand("NAME");
            sortByName.addActionListener(this);
            menu.add(sortByName);
            MenuItem sortBySize=new MenuItem(strings.getProperty("POPUP.SORTSIZE"));
            sortBySize.setActionCommand("SIZE");
            sortBySize.addActionListener(this);
            menu.add(sortBySize);
            MenuItem sortByDate=new MenuItem(strings.getProperty("POPUP.SORTDATE"));
            sortByDate.setActionCommand("DATE");
            sortByDate.addActionListener(this);
            menu.add(sortByDate);
            MenuItem sortByExtension=new MenuItem(strings.getProperty("POPUP.SORTEXTENSION"));
            sortByExtension.setActionCommand("SORTEXTENSION");
            sortByExtension.addActionListener(this);
            menu.add(sortByExtension);
            popupMenu.add(menu);
        }
        // Hidden-file and site items appear only outside upload mode.
        if (!uploadMode) {
            MenuItem hidden=new MenuItem(strings.getProperty("POPUP.SHOWHIDDEN"));
            hidden.setActionCommand("SHOWHIDDEN");
            hidden.addActionListener(this);
            popupMenu.add(hidden);
            MenuItem site=new MenuItem(strings.getProperty("POPUP.SITE"));
            site.setActionCommand("SITE");
            site.addActionListener(this);
            popupMenu.add(site);
        }
        // x and y come from the event, relative to the clicked label.
        popupMenu.show(item,x,y);
    }

    /**
     * mouseEntered
     *
     * @param e MouseEvent
     */
    public void mouseEntered(MouseEvent e) {
        // Hovering a header shows a hand cursor and blue text; headers reach here only when
        // sortEnabled added this listener.
        if (e.getSource()==nameHeader) {
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            nameHeader.setForeground(Color.blue);
        }
        if (e.getSource()==sizeHeader) {
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            sizeHeader.setForeground(Color.blue);
        }
        if (e.getSource()==dateHeader) {
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            dateHeader.setForeground(Color.blue);
        }
    }

    /**
     * mouseExited
     *
     * @param e MouseEvent
     */
    public void mouseExited(MouseEvent e) {
        // Leaving any label also clears both modifier flags, so a key released outside the panel
        // cannot leave them stuck.
        if (e.getSource()==nameHeader) {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            nameHeader.setForeground(Color.black);
        }
        if (e.getSource()==sizeHeader) {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            sizeHeader.setForeground(Color.black);
        }
        if (e.getSource()==dateHeader) {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            dateHeader.setForeground(Color.black);
        }
        shiftDown=false;
        ctrlDown=false;
    }

    /**
     * mousePressed
     *
     * @param e MouseEvent
     */
    public void mousePressed(MouseEvent e) {
        // Header clicks send NAME, SIZE or DATE with the mouse event ID as the action ID.
        if (e.getSource()==nameHeader) {
            fireActionEvent(new ActionEvent(this,e.getID(),"NAME"));
        }
        else if (e.getSource()==sizeHeader) {
            fireActionEvent(new ActionEvent(this,e.getID(),"SIZE"));
        }
        else if (e.getSource()==dateHeader) {
            fireActionEvent(new ActionEvent(this,e.getID(),"DATE"));
        }
        else {
            // The menu opens only when the modifiers equal the right-button mask exactly, so
            // holding shift or ctrl suppresses it.
            if (dragEnabled && e.getModifiers()==e.BUTTON3_MASK) {
                ImageLabel source=(ImageLabel) e.getSource();
                final MouseEvent popupEvent=e;
                // A right-click on an unselected row first selects it as a plain click would,
                // unless shift or ctrl is held.
                if (!source.getSelected()) {
                    itemStateChanged(new ItemEvent(source,source.getItemState(),source,ItemEvent.SELECTED));
                }
                // the popup menu is built and shown on a separate thread
                new Thread() {
                    public void run() {
                        showPopupMenu(popupEvent);
                    }
                }.start();
            }
        }
    }

    /**
     * mouseReleased
     *
     * @param e MouseEvent
     */
    public void mouseReleased(MouseEvent e) {
        // A drop happens only after mouseDragged set dragging and only when dropping is enabled.
        if (dragging && dropEnabled) {
            // A right-button release returns before dragging is cleared.
            if (e.getModifiers()==e.BUTTON3_MASK) {
                return;
            }
            // The drop point is stored in screen coordinates before DROP is fired, so listeners
            // can read it through getDropPoint().
            setDropPoint(toScreenPoint(e));
            // Clearing the modifiers stops a key held during the drag from affecting the next
            // click.
            dragging=false;
            shiftDown=false;
            ctrlDown=false;
            fireActionEvent(new ActionEvent(this,e.getID(),"DROP"));
        }
    }

    /**
     * Adds the source component's screen position to the event point; if that position cannot be
     * read, the local point is returned unchanged.
     */
    Point toScreenPoint(MouseEvent e){
        Point p=e.getPoint();
        Point p2=new Point(0,0);
        try {
            p2=((Component) e.getSource()).getLocationOnScreen();
        }
        catch (Exception ex) {}
        return new Point(p.x+p2.x,p.y+p2.y);
    }

    /**
     * Re-sends the move with this panel as source and screen coordinates.
     */
    public void mouseMoved(MouseEvent e){
        fireMouseMoved(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),toScreenPoint(e).x,toScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
    }

    public void mouseDragged(MouseEvent e) {
        // The first non-right-button drag event only starts the drag; later ones are forwarded
        // once more than 50 ms have passed since it.
        if (e.getModifiers()!=e.BUTTON3_MASK) {
            if (!dragging) {
                dragStartTime=System.currentTimeMillis();
                dragging=true;
            }
            else if (System.currentTimeMillis()-dragStartTime>50)
            fireMouseDragged(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),toScreenPoint(e).x,toScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
        }
    }

    /**
     * mouseClicked
     *
     * @param e MouseEvent
     */
    public void mouseClicked(MouseEvent e) {}

    /**
     * Array-backed list of selected row indices in the order they were added; it keeps duplicates
     * and is not sorted.
     */
    class IndexList {
        int[] indices=new int[]{};

        /**
         * Grows the array by one for each call and stores the index last, with no duplicate check.
         */
        public void addIndex(int index) {
            int[] tempIndices=new int[indices.length+1];
            System.arraycopy(indices,0,tempIndices,0,indices.length);
            indices=tempIndices;
            tempIndices=null;
            indices[indices.length-1]=index;
        }

        /**
         * Finds the first slot holding the index and copies the slots before and after it into an
         * array one shorter; a missing index changes nothing.
         */
        public void removeIndex(int index) {
            int removeIndex=-1;
            for (int count=0;count<indices.length;count++) {
                if (indices[count]==index) {
                    removeIndex=count;
                    break;
                }
            }
            if (removeIndex!=-1) {
                int lastSize=indices.length-removeIndex-1;
                int[] tempIndices=new int[indices.length-1];
                System.arraycopy(indices,0,tempIndices,0,removeIndex);
                System.arraycopy(indices,removeIndex+1,tempIndices,removeIndex,lastSize);
                indices=tempIndices;
            }
        }

        public int getCount() {
            return indices.length;
        }

        /**
         * Appends the given indices after the existing ones in one copy.
         */
        public void addIndices(int[] addedIndices) {
            int startPos=indices.length;
            int[] tempIndices=new int[indices.length+addedIndices.length];
            System.arraycopy(indices,0,tempIndices,0,indices.length);
            indices=tempIndices;
            tempIndices=null;
            System.arraycopy(addedIndices,0,indices,startPos,addedIndices.length);
        }

        public void clear() {
            indices=new int[]{};
        }

        /**
         * Returns the list's own array, so changes by a caller show in the selection.
         */
        public int[] getIndices() {
            return indices;
        }

    }

    /**
     * Takes effect at the next setItems, which builds or skips the columns.
     */
    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible=headerVisible;
    }

    public boolean getHeaderVisible() {
        return headerVisible;
    }

    public boolean getChmodAllowed() {
        return chmodAllowed;
    }

    public void setChmodAllowed(boolean chmodAllowed) {
        this.chmodAllowed=chmodAllowed;
    }

    public boolean getDeleteEnabled() {
        return deleteEnabled;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled=deleteEnabled;
    }

    public boolean getRenameEnabled() {
        return renameEnabled;
    }

    public void setRenameEnabled(boolean renameEnabled) {
        this.renameEnabled=renameEnabled;
    }

    public boolean getDownloadEnabled() {
        return downloadEnabled;
    }

    public void setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled=downloadEnabled;
    }

    public void setOpenEnabled(boolean openEnabled) {
        this.openEnabled=openEnabled;
    }

    public boolean getOpenEnabled() {
        return openEnabled;
    }

    public void setDropPoint(Point point) {
        this.dropPoint=point;
    }

    public Point getDropPoint() {
        return dropPoint;
    }

    public void setDriveIcon(Image driveIcon) {
        this.driveIcon=driveIcon;
    }

    public void setSpecialIcon(Image specialIcon) {
        this.specialIcon=specialIcon;
    }

    /**
     * Length of the text up to and including the last "|", or 0 without one: "C:|docs|a.txt" gives
     * 8.
     */
    int getPathPrefixLength(String fileName) {
        if (fileName.indexOf("|")==-1) {
            return 0;
        }
        else {
            String temp=fileName.substring(0,fileName.lastIndexOf("|")+1);
            return temp.length();
        }
    }

    public boolean getChmodEnabled() {
        return chmodEnabled;
    }

    public void setDropEnabled(boolean dropEnabled) {
        this.dropEnabled=dropEnabled;
    }

    public boolean getDropEnabled() {
        return dropEnabled;
    }

    public void setSortEnabled(boolean sortEnabled) {
        this.sortEnabled=sortEnabled;
    }

    public boolean getSortEnabled() {
        return sortEnabled;
    }

    /**
     * Used for plain "?" entries built by later setItems calls.
     */
    public void setRootLabel(String rootLabel) {
        this.rootLabel=rootLabel;
    }

    public String getRootLabel() {
        return rootLabel;
    }

    /**
     * Must be called before setItems shows headers or named "?" entries, and before any popup menu
     * is built.
     */
    public void applyProperties(Properties strings) {
        this.strings=strings;
    }

    public Properties getStrings() {
        return strings;
    }

    /**
     * Applies to the next setItems, which removes plain file entries from entries when this is
     * false.
     */
    public void setShowPlainEntries(boolean showPlainEntries) {
        this.showPlainEntries=showPlainEntries;
    }

    public void setAudioIcon(Image audioIcon) {
        this.audioIcon=audioIcon;
    }

    public boolean getRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled=refreshEnabled;
    }

    public boolean getMakeDirEnabled() {
        return makeDirEnabled;
    }

    public void setMakeDirEnabled(boolean makeDirEnabled) {
        this.makeDirEnabled=makeDirEnabled;
    }

    public boolean getDirInfoEnabled() {
        return dirInfoEnabled;
    }

    public void setDirInfoEnabled(boolean dirInfoEnabled) {
        this.dirInfoEnabled=dirInfoEnabled;
    }

    public boolean getChangeDirEnabled() {
        return changeDirEnabled;
    }

    public void setChangeDirEnabled(boolean changeDirEnabled) {
        this.changeDirEnabled=changeDirEnabled;
    }

    public boolean getDeleteKeyEnabled() {
        return deleteKeyEnabled;
    }

    public boolean getDragEnabled() {
        return dragEnabled;
    }
}

/*
 * Keeps a vertical list of ImageLabel rows and turns their item, action and key events into
 * list-level selection and action events, taking the row index from each item event's id. The
 * items Vector and the panel's children are kept in the same order, and each add, move or removal
 * changes both and then renumbers the rows through setItemState. Key presses on the list or on any
 * row set shift and ctrl flags, which pick range, toggle or single selection; a mouse release
 * clears them. Drags and drops go to single stored listeners in screen coordinates, and a drop is
 * reported as a DROP action.
 */
package unlimited.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class ItemList extends BufferedPanel implements ItemListener,ActionListener,ItemSelectable,KeyListener,MouseListener,MouseMotionListener {
  /**
   * Rows in display order; each position must match the row's child index in the panel and the
   * value last passed to its setItemState.
   */
  Vector items=new Vector();
  /**
   * Anchor row for shift ranges and the arrow keys, or -1 before anything is selected; deselecting
   * or clearing rows does not reset it.
   */
  private int selectedIndex=-1;
  transient ItemListener itemListener;
  transient ActionListener actionListener;
  boolean newEventsOnly=false;
  boolean multiSelect=true;
  private boolean shiftDown;
  private boolean ctrlDown;
  /**
   * setEnabled only sets this flag, and while it is false the selection, action and most key
   * handlers return early.
   */
  boolean enabled=true;
  private boolean dragging;

  private Point dropPoint;
  private boolean dragEnabled=true;
  /**
   * Stored so that cutItem can attach it to the replacement row it builds.
   */
  transient MouseListener mouseListener=null; //MouseListener for the component
  transient MouseMotionListener mouseMotionListener=null; //MouseMotionListener for the component


  public ItemList() {
    // Lets the arrow keys and modifiers work when the list itself, not a row, has focus.
    this.addKeyListener(this);
    setBackground(Color.white);
    setLayout(new StackLayout());
  }
  public void reset(){
    // Children and Vector are replaced together so they stay in step; clearItems does the same.
    removeAll();
    items=new Vector();
    selectedIndex=-1;
  }

  public void setEnabled(boolean enabled) {
    this.enabled=enabled;
  }


  /**
   * The new row is tagged with the index it is about to take (the current size) and wired to this
   * list, so its clicks, keys and actions reach the handlers below.
   */
  public void addItem(String text,Image icon,int imageWidth,int imageHeight,String subtext) {
    ImageLabel label=new ImageLabel(text,icon,imageWidth,imageHeight,subtext);
    label.setItemState(items.size());
    label.addItemListener(this);
    label.addKeyListener(this);
    label.addActionListener(this);
    items.addElement(label);
    this.add(label);
  }
  public void addItem(String text,Image image) {
    ImageLabel label=new ImageLabel(text,image);
    label.setItemState(items.size());
    label.addItemListener(this);
    label.addKeyListener(this);
    label.addActionListener(this);
    items.addElement(label);
    this.add(label);
  }
  public void addItem(String text,String subtext) {
    ImageLabel label=new ImageLabel(text,subtext);
    label.setItemState(items.size());
    label.addItemListener(this);
    label.addKeyListener(this);
    label.addActionListener(this);
    items.addElement(label);
    this.add(label);
  }

  /**
   * The row's action is re-fired with this list as source, id 0 and an empty command, so the
   * listener learns only that some row acted.
   */
  public void actionPerformed(ActionEvent e) {
    if(!enabled)
      return;
    fireActionEvent(new ActionEvent(this,0,""));
  }
  public int getItemCount() {
    return items.size();
  }

  /**
   * Moves the anchor row up one place by cutting it and inserting a fresh copy; e.g. anchor 3 of 5
   * ends with the copy at 2, all rows renumbered and only row 2 selected. Does nothing at row 0 or
   * with no selection.
   */
  public void moveUp() {
    int loc=getSelectedIndex();
    if(loc>0) {
      ImageLabel item=cutItem(loc);
      item.setItemState(loc-1);
      items.insertElementAt(item,loc-1);
      this.add(item,loc-1);
      updateIndices();
      selectIndex(loc-1);
    }
  }

  /**
   * Mirror of moveUp; the bounds keep the last row and the value -1 from moving.
   */
  public void moveDown() {
    int loc=getSelectedIndex();
    if(loc>=0 && loc<items.size()-1) {
      ImageLabel item=cutItem(loc);
      item.setItemState(loc+1);
      items.insertElementAt(item,loc+1);
      this.add(item,loc+1);
      updateIndices();
      selectIndex(loc+1);
    }
  }
  /**
   * Sets each row's state to its Vector position, which the index-based methods here rely on after
   * any insert or removal.
   */
  private void updateIndices() {
    for(int i=0;i<items.size();i++){
      ImageLabel label=(ImageLabel)items.elementAt(i);
      label.setItemState(i);
    }
  }

  /**
   * Sets the action listener that receives action events
   * from this list.
   *
   * @param l the action listener.
   */
  public synchronized void setActionListener(ActionListener l) {
    // Only one listener is held, so this replaces any earlier one.
    actionListener = l;
    newEventsOnly = true;
  }

  /**
   * Exact, case-sensitive text match, checked row by row.
   */
  public boolean containsItem(String label) {
    for(int i=0;i<items.size();i++) {
      if(((ImageLabel)items.elementAt(i)).getText().equals(label))
        return true;
    }
    return false;
  }
  /**
   * Applies a click on the row given by the event id according to the modifier flags, then reports
   * a SELECTED event whose id is the resulting anchor.
   */
  public void itemStateChanged(ItemEvent e){
    if(!enabled)
      return;
    if(shiftDown && multiSelect){ //If the shift key is down, select all elements between current one and last one selected
      int last=selectedIndex;
      int current=e.getID();
      clearSelection();
      // The anchor is still in selectedIndex because clearSelection leaves it; both loops run
      // upwards, so the anchor ends on the higher row, e.g. anchor 4 and a click on 1 select rows
      // 1 to 4 and leave the anchor at 4.
      if(current>=selectedIndex)
        for(int i=last;i<=current;i++)
          selectIndex(i);
      else
        for(int i=current;i<=last;i++)
          selectIndex(i);
    }
    else if(ctrlDown && multiSelect){ //If ctrl is down, toggle the selection of the clicked element
      // The clicked row becomes the anchor even when it is being deselected.
      selectedIndex=e.getID();
      if(!(((ImageLabel)items.elementAt(selectedIndex)).getSelected()))
        selectIndex(selectedIndex);
      else
        deselectIndex(selectedIndex);
    }
    else{ //Otherwise, clear all and select newly selected element
      // Plain click: the clicked row becomes the only selected row and the anchor.
      selectedIndex=e.getID();
      clearSelection();
      selectIndex(selectedIndex);
    }
    fireItemEvent(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));
  }

  public synchronized void removeItemListener(ItemListener l) {
    // Clears the single stored listener whatever argument is passed.
    itemListener=null;
  }

  public synchronized void removeActionListener(ActionListener l) {
    actionListener=null;
  }
  public synchronized void addItemListener(ItemListener l) {
    // Holds one listener; a second call replaces the first.
    itemListener=l;
    newEventsOnly = true;
  }

  public Object[] getSelectedObjects() {
    // Always empty; getSelectedItems gives the selected texts.
    return new Object[0];
  }

  protected void fireItemEvent(ItemEvent e) {
    if (itemListener != null) {
      itemListener.itemStateChanged(e);
    }
  }

  protected void fireActionEvent(ActionEvent e) {
    if (actionListener != null) {
      actionListener.actionPerformed(e);
    }
  }

  /**
   * Unmarks every row but keeps selectedIndex, so callers can still reselect or extend from the
   * old anchor.
   */
  public void clearSelection(){
    for(int i=0;i<items.size();i++){
      ImageLabel label=(ImageLabel)items.elementAt(i);
      if(label.getSelected())
        label.setSelected(false);
    }
  }

  /**
   * Texts of the selected rows in display order; equal texts appear once per row.
   */
  public Vector getSelectedItems(){
    Vector selected=new Vector();
    for(int i=0;i<items.size();i++)
      if(((ImageLabel)items.elementAt(i)).getSelected())
        selected.addElement(((ImageLabel)items.elementAt(i)).getText());
    return selected;
  }
  public Vector getAllItems(){
    Vector allItems=new Vector();
    for(int i=0;i<items.size();i++)
      allItems.addElement(((ImageLabel)items.elementAt(i)).getText());
    return allItems;
  }

  public int getSelectedIndex(){
    return selectedIndex;
  }

  public void selectIndex(int num) {
    // Indices outside the list are skipped, so a shift range from no selection starts at row 0.
    if(num>=0 && num<items.size()){
      ((ImageLabel)items.elementAt(num)).setSelected(true);
      // Each successful select moves the anchor, so selectAll leaves it on the last row.
      selectedIndex=num;
    }
  }

  /**
   * Unlike selectIndex there is no bounds check and the anchor is kept; an index outside the list
   * throws ArrayIndexOutOfBoundsException.
   */
  public void deselectIndex(int num) {
    ((ImageLabel)items.elementAt(num)).setSelected(false);
  }

  public void selectAll() {
    for(int i=0;i<items.size();i++)
      selectIndex(i);
  }

  public void clearItems() {
    removeAll();
    items=new Vector();
    selectedIndex=-1;
  }

  /**
   * Removes each selected row from both Vector and panel, returns their texts in display order,
   * then renumbers and reselects the old anchor position if it still exists.
   */
  public Vector removeSelectedItems() {
    Vector removed=new Vector();
    int preselected=getSelectedIndex();
    for(int i=0;i<items.size();i++) {
      ImageLabel label=(ImageLabel)items.elementAt(i);
      label.setItemState(i);
      if(label.getSelected()) {
        removed.addElement(label.getText());
        items.removeElementAt(i);
        remove(label);
        label=null;
        // Removal shifts the next row into slot i, so the loop steps back to check it; e.g. with
        // rows 1 and 2 selected, row 2 moves to index 1 and is removed on the next pass.
        i--;
      }
    }
    updateIndices();
    // The old index may now point past the end, in which case selectIndex skips it and nothing
    // stays selected.
    selectedIndex=-1;
    // The position, not the row, is reselected: rows A,B,C,D with A and B selected and anchor 1
    // leave C,D, and D is selected.
    if(preselected!=-1)
      selectIndex(preselected);
    return removed;
  }

  /**
   * Removes the row at loc and returns a new unselected ImageLabel built from its text, image,
   * icon size and subtext and wired to this list; the copy is not inserted, so the caller must add
   * it to both Vector and panel and renumber. Every row's selection is cleared.
   */
  public ImageLabel cutItem(int loc) {
    ImageLabel original=(ImageLabel)items.elementAt(loc);
    ImageLabel copy=new ImageLabel(original.getText(),original.getImage(),original.getIconWidth(),original.getIconHeight(),original.getSubText());
    copy.setItemState(loc);
    copy.addItemListener(this);
    copy.addKeyListener(this);
    copy.addActionListener(this);
    // Passing null here, when no mouse listener was set, adds nothing in AWT.
    copy.addMouseListener(mouseListener);
    items.removeElementAt(loc);
    remove(original);
    original=null;
    updateIndices();
    clearSelection();
    return copy;
  }

  /**
   * Listens for key events
   *
   * @param e the keypressed event
   */
  public void keyPressed(KeyEvent e) {
    // This runs before the enabled check, so PASTE fires even when disabled; ctrl must already
    // have been pressed, since ctrlDown is set further down.
    if(ctrlDown && e.getKeyCode()==KeyEvent.VK_V) {
      fireActionEvent(new ActionEvent(this,e.getID(),"PASTE"));
    }
    if(!enabled)
      return;
    // Only key codes are tracked; presses on a row arrive here through the key listener each row
    // gets.
    if(KeyEvent.VK_SHIFT==e.getKeyCode())
      shiftDown=true;
    else if(KeyEvent.VK_CONTROL==e.getKeyCode())
      ctrlDown=true;
    else if(e.getKeyCode() == KeyEvent.VK_ENTER)
      fireActionEvent(new ActionEvent(this,0,""));
    else if(e.getKeyCode() == KeyEvent.VK_DOWN) {
      try{
        clearSelection();
        // At the edges the first or last row stays selected.
        if(selectedIndex<items.size()){
          // With 5 rows and anchor 4 the row stays 4; with no selection (-1) row 0 is chosen; an
          // empty list selects nothing, as selectIndex skips -1.
          selectIndex(Math.min(selectedIndex+1,items.size()-1));
        }
      }
      catch(Exception ee){}
    }
    else if(e.getKeyCode() == KeyEvent.VK_UP) {
      try{
        clearSelection();
        if(selectedIndex<items.size()){
          // From no selection this also lands on row 0.
          selectIndex(Math.max(selectedIndex-1,0));
        }
      }
      catch(Exception ee){}
    }
  }
  /**
   * Adds the source component's screen location to the event point; if that lookup throws, e.g.
   * the component is not showing, the point stays in component coordinates.
   */
  Point toScreenPoint(MouseEvent e) {
    Point point=e.getPoint();
    Point location=new Point(0,0);
    try{
      location=((Component)e.getSource()).getLocationOnScreen();
    }
    catch(Exception exe){}
    point=new Point(point.x+location.x,point.y+location.y);
    return point;
  }

  /**
   * Listens for key events
   *
   * @param e the keyReleased event
   */
  public void keyReleased(KeyEvent e) {
    // Releasing shift or ctrl ends range and toggle selection.
    if(KeyEvent.VK_SHIFT==e.getKeyCode())
      shiftDown=false;
    if(KeyEvent.VK_CONTROL==e.getKeyCode())
      ctrlDown=false;
  }

  /**
   * Listens for key events
   *
   * @param e the keyTyped event
   */
  public void keyTyped(KeyEvent e) {
  }

  /**
   * Invoked when the mouse has been clicked on a component.
   */
  public void mouseClicked(MouseEvent e) {
  }

  /**
   * Invoked when the mouse enters a component.
   */
  public void mouseEntered(MouseEvent e) {
  }

  /**
   * Invoked when the mouse exits a component.
   */
  public void mouseExited(MouseEvent e) {
  }

  /**
   * Invoked when a mouse button has been pressed on a component.
   */
  public void mousePressed(MouseEvent e) {
  }

  /**
   * Invoked when a mouse button has been released on a component.
   */
  public void mouseReleased(MouseEvent e) {
    // Both flags last only until the next mouse release, even when the key release is not seen
    // here.
    shiftDown=false;
    ctrlDown=false;
    // Only the release ending a drag counts as a drop, unless the modifiers are exactly the right
    // button; the point is stored first so the listener can read it with getDropPoint.
    if(dragging && dragEnabled && e.getModifiers()!=InputEvent.BUTTON3_MASK) { //Fire drop event
      setDropPoint(toScreenPoint(e));
      dragging=false;
      fireActionEvent(new ActionEvent(this,e.getID(),"DROP"));
    }
  }

  /**
   * Invoked when the mouse is moved on a component.
   */
  public void mouseMoved(MouseEvent e) {
    // Forwarded with this list as source and screen coordinates, whichever row the pointer is
    // over.
    fireMouseMoved(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),toScreenPoint(e).x,toScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
  }

  /**
   * Invoked when the mouse is dragged on a component.
   */
  public void mouseDragged(MouseEvent e) {
    // Any drag other than right-button-only sets dragging, so the next release fires DROP.
    if(e.getModifiers()!=InputEvent.BUTTON3_MASK) {
      dragging=true;
      fireMouseDragged(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),toScreenPoint(e).x,toScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
    }
  }
  public void setDragEnabled(boolean dragEnabled) {
    this.dragEnabled=dragEnabled;
  }
  public boolean isDragEnabled() {
    return dragEnabled;
  }
  public void setDropPoint(Point point) {
    dropPoint=point;
  }
  public Point getDropPoint() {
    return dropPoint;
  }

  protected void fireMouseDragged(MouseEvent e) {
    if (mouseMotionListener != null) {
      mouseMotionListener.mouseDragged(e);
    }
  }
  protected void fireMouseMoved(MouseEvent e) {
    if (mouseMotionListener != null) {
      mouseMotionListener.mouseMoved(e);
    }
  }
  /**
   * Not registered on the list itself: the listener is added to each current row and stored for
   * rows built by cutItem; a later call replaces the stored one, but earlier listeners stay on
   * existing rows.
   */
  public synchronized void addMouseListener(MouseListener l) {
    mouseListener=l;
    for(int i=0;i<items.size();i++)
      ((Component)items.elementAt(i)).addMouseListener(l);
  }

  public synchronized void addMouseMotionListener(MouseMotionListener l) {
    // Stored instead of registered with AWT, so only fireMouseDragged and fireMouseMoved reach it.
    mouseMotionListener=l;
    newEventsOnly=true;
  }

}

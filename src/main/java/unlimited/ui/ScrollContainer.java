/*
 * A ScrollPane that shows scrollbars as needed by default; addContent adds a component as the
 * scrolled child at index 0 through addImpl.
 */
package unlimited.ui;

import java.awt.Component;
import java.awt.ScrollPane;

public class ScrollContainer extends ScrollPane {
  public ScrollContainer(){
    super(ScrollPane.SCROLLBARS_AS_NEEDED);
  }
  public ScrollContainer(int scrollbarDisplayPolicy){
    super(scrollbarDisplayPolicy);
  }
  public void addContent(Component c){
    addImpl(c,null,0);
  }
}

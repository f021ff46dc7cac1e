/*
 * Declares an observable state's cancel flag, its visible, running and closed queries, and a reset
 * that subclasses define.
 */
package unlimited.util;

import java.util.Observable;

public abstract class ToggleModel extends Observable{
 
  public abstract void setCancelled(boolean cancelled);
  
  public abstract boolean isCancelled();
  
  public abstract boolean isVisible();
  
  public abstract boolean isRunning();
  
  public abstract boolean isClosed();
  
  public abstract void reset();
  
}

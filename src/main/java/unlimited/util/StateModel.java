package unlimited.util;

import java.util.Observable;

/**
 * Observable base for a state source. Subclasses supply every value, and observers are notified
 * through Observable.
 */
public abstract class StateModel extends Observable{
  public abstract int getRowCount();

  public abstract int getColumnCount();

  public abstract double getScale();

  public abstract double getOffset();

  public abstract String getLabel();

  public abstract long getElapsed();

  public abstract boolean isMuted();

  public abstract long getTotal();

  public abstract void setActive(boolean active);

  public abstract double getRatio();

  public abstract boolean isEnabled();

  public abstract int getBufferSize();

  public abstract int getIndex();

  public abstract long getDeadline();

  public abstract long getLimit();
}

/*
 * Declares the figures an observable progress state supplies: per-file and overall percentages,
 * speeds and byte counts, file position and count, a label, and stop and cancel flags. Being an
 * Observable lets views be notified.
 */
package unlimited.util;

import java.util.Observable;

public abstract class StateModel extends Observable{
  public abstract int getFilePercent();

  public abstract int getTotalPercent();

  public abstract double getFileSpeed();

  public abstract double getAverageSpeed();

  public abstract String getLabel();

  public abstract long getFileBytesDone();

  public abstract boolean isStopped();

  public abstract long getFileSize();

  public abstract void setStopped(boolean stopped);

  public abstract double getFileSeconds();

  public abstract boolean isCancelled();

  public abstract int getFileCount();

  public abstract int getFileNumber();

  public abstract long getTotalBytes();

  public abstract long getBytesDone();
}

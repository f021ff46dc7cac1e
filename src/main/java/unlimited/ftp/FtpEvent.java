/*
 * An event object that pairs a source with an integer type: START, PROGRESS or END.
 */
package unlimited.ftp;

import java.util.EventObject;

public class FtpEvent extends EventObject {
    public static int EVENT_START = 0;
    public static int EVENT_PROGRESS = 1;
    public static int EVENT_END = 2;

    private int type;

    public FtpEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

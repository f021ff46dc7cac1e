/*
 * Describes one entry of a remote listing: name, length, a modification time in epoch
 * milliseconds, and a file, directory or link type. It also carries a slash-separated path and
 * user-interface flags for selection, marking, hiding, queueing and expansion. Size and date text
 * are built on demand. toMap turns the path, name, length and type into string values in a
 * Hashtable.
 */
package unlimited.ftp;

import unlimited.util.TextFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class RemoteFile {
    public static int TYPE_FILE = 0;
    public static int TYPE_DIRECTORY = 1;
    public static int TYPE_LINK = 2;
    private String name;
    private int type;
    private long length;
    private long modified;
    /**
     * Starts empty, giving a depth of 0 until setPath is called.
     */
    private String path = "";
    private boolean expanded = false;
    private boolean selected;
    private boolean marked;
    private boolean hidden;
    private boolean queued;

    public RemoteFile(String name, long length, long lastModified, int type) {
        this.name = name;
        this.length = length;
        this.modified = lastModified;
        this.type = type;
    }

    /**
     * Debugging form: the numeric type, name, length and raw millisecond timestamp, separated by
     * spaces.
     */
    public String toString() {
        return type + " " + name + " " + length + " " + modified;
    }

    public int getDepth() {
        // Splits on either slash or backslash and skips empty segments, so "/a//b/" and "a\b" both
        // give 2.
        return new StringTokenizer(path, "\\/").countTokens();
    }

    public boolean isFileOrLink() {
        return (isFile() || isLink());
    }

    public boolean isFile() {
        return type == TYPE_FILE;
    }

    public boolean isDirectory() {
        return type == TYPE_DIRECTORY;
    }

    public boolean isLink() {
        return type == TYPE_LINK;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLength() {
        return length;
    }

    public String getSizeText() {
        return TextFormat.formatKilobytes(length);
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getModified() {
        return modified;
    }

    public String getModifiedText() {
        // Creates a new formatter on each call, using the default time zone, a two-digit year and
        // a 12-hour clock with an AM/PM marker.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm aa");
        return formatter.format(new Date(modified));
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    /**
     * Numbers are stored as strings. Hashtable rejects null values, so a null name or path makes
     * put throw a NullPointerException.
     */
    public Hashtable toMap() {
        Hashtable props = new Hashtable();
        props.put("path", path);
        props.put("name", name);
        props.put("length", length + "");
        props.put("type", type + "");
        return props;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isQueued() {
        return queued;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    /**
     * The expanded flag counts only for directories, so a file with the flag set still reports
     * false.
     */
    public boolean isExpandedDirectory() {
        return expanded && isDirectory();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}

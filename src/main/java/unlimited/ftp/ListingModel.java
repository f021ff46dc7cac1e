package unlimited.ftp;

import java.util.Vector;

/**
 * The parsed entries of one remote directory, in display order.
 */
public class ListingModel {
    private Vector files = new Vector();
    private String directory;

    public ListingModel(String directory) {
        this.directory = directory;
    }

    public int size() {
        return files.size();
    }

    public RemoteFile get(int index) {
        return (RemoteFile)files.elementAt(index);
    }

    public void insert(RemoteFile file, int index) {
        files.insertElementAt(file, index);
    }

    public void add(RemoteFile file) {
        files.addElement(file);
    }

    public String getDirectory() {
        return directory;
    }

    /** A path without forward slashes is taken as a Windows path, as the session does */
    public String getSeparator() {
        return directory.indexOf("/") == -1 && !directory.equals("") ? "\\" : "/";
    }
}

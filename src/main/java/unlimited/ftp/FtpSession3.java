/*
 * Runs an FTP client session for a file manager. It tracks the local and remote current
 * directories and turns local folders and remote listings into display rows whose columns are
 * separated by "<". It sends local files to the server with resume, retry and reconnect handling.
 * Remote commands go through the connection built by connectFtp or connectForwarding, and commands
 * such as changeDirectory, execute and createRemotePath first check ensureConnected and set the
 * shared busy flag around the command. Parsed listings fill listingCache, sizeCache, dateCache and
 * knownDirs, and later existence, size and date checks read those caches, listing a directory
 * again when an entry is missing. ConnectTask, UploadScan and TransferTask connect, scan and
 * transfer on their own threads and report to the FtpView listener.
 */
package unlimited.ftp;

import com.apple.mrj.MRJFileUtils;
import com.ms.dll.DllLib;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.win32.SHFILEOPSTRUCT;
import com.ms.win32.Shell32;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;
import unlimited.tools.ListingHelper;
import unlimited.tools.Sorter;
import unlimited.transfer.TransferThread;
import unlimited.util.ShortcutResolver;
import unlimited.util.StateModel;
import unlimited.util.TextFormat;
import unlimited.util.ToggleModel;

/** Engine for performing UnlimitedFTP actions */

public class FtpSession3 {

    /**
     * When true, debugLog prints its messages to standard output, and connectFtp passes the flag
     * to each FtpClient it builds.
     */
    boolean debug = false;

    /** Unix server type */

    public static final int SERVER_UNIX = 1;

    /**
     * SERVER_GENERIC has the same value, 1, as SERVER_UNIX, so a session put back to the generic
     * type also compares equal to SERVER_UNIX. Only the MVS, OS/400 and Tandem values change how
     * listing, navigation and transfer work.
     */
    public static final int SERVER_GENERIC = 1;

    /** MVS server type */

    public static final int SERVER_MVS = 2;

    public static final int SERVER_OS400 = 3;

    public static final int SERVER_TANDEM = 4;

    /**
     * ConnectTask sets this from the reply to NOOP after login, and resetConnection sets it back
     * to SERVER_GENERIC.
     */
    int serverType = SERVER_GENERIC;

    public static final int VIEW_FILES = 0;

    public static final int VIEW_DIRS = 1;

    public static final int VIEW_ALL = 2;

    public static final int FILTER_NONE = 0;

    public static final int FILTER_ONLY = 1;

    // Sort types

    /** Sort by name */

    public static final int SORT_NAME = 0;

    /** Sort by size */

    public static final int SORT_SIZE = 1;

    /** Sort by date */

    public static final int SORT_DATE = 2;

    /** Sort by file type */

    public final static int SORT_TYPE = 3;

    /**
     * The class compares this with 0 to 3. Values 2 and 3 skip the Microsoft PolicyEngine
     * permission assertions, and only 1 allows shell deletion. With 0, connectFtp passes true as
     * FtpClient's last argument and buildSortedEntries lists a drive root through a batch file.
     * With 2, isFilteredFile falls back to File.isHidden, and with 3, initTempPaths builds the
     * temp folder under the system temporary folder.
     */
    int connectionMode = 1;

    public static final int STATE_IDLE = 0;

    public static final int STATE_ACTIVE = 1;

    public static final int STATE_WAITING = 2;

    public static final int STATE_BUSY = 3;

    public static final int STATE_DONE = 4;

    public static final int STATE_CLOSED = 5;

    public static final int ACCESS_NONE = 0;

    public static final int ACCESS_READ = 1;

    public static final int ACCESS_WRITE = 2;

    public static final int ACCESS_EXEC = 3;

    public static final int ACCESS_ALL = 4;

    public static final int LOG_OFF = 0;

    public static final int LOG_ERROR = 1;

    public static final int LOG_INFO = 2;

    public static final int LOG_DEBUG = 3;

    /**
     * Sort column for the local listing that buildSortedEntries builds. toggleSortColumn flips
     * sortColumnAsc when the same column is chosen again, and goUpLocal and changeLocalDir reset
     * the sort to name, ascending.
     */
    int sortColumn = 0;

    /**
     * Sort field for remote listings parsed by parseListing, kept separately from the local
     * sortColumn. toggleSortField follows the same flip-or-reset rule, and cdUpRemote and
     * goUpRemote set sortFieldAsc back to true.
     */
    int sortField = 0;

    boolean sortColumnAsc = true;

    boolean sortFieldAsc = true;

    /**
     * Remote start directory that ConnectTask enters after login. A value that does not begin with
     * the path separator is made relative to the directory the server reported at login.
     */
    String startDirSetting = "";

    /**
     * Flag shared by all remote work and set around each command. checkAlive reports a busy
     * session as alive. changeDirectory, createRemotePath, cdUpRemote and goUpRemote refuse to
     * start while it is set.
     */
    boolean busy = false;

    Hashtable entryCache = new Hashtable();

    /**
     * Raw listing lines keyed by remote directory as getCurrentDir returns it, so the root is
     * stored under the empty string. loadListing fills this table. isKnownPath, getRemoteFileSize
     * and getRemoteModified test for a key to decide whether a directory was already listed.
     */
    Hashtable listingCache = new Hashtable();

    /**
     * Long sizes keyed by full remote path, meaning directory, separator and name, filled by
     * parseListing for files, links and directories alike. OS/400 entries are keyed by the bare
     * name instead.
     */
    Hashtable sizeCache = new Hashtable();

    /**
     * Date of each remote entry, keyed like sizeCache and filled by parseListing from Unix and DOS
     * style lines.
     */
    Hashtable dateCache = new Hashtable();

    /**
     * Remote directories known to exist, each stored with the path as both key and value.
     * Hashtable.contains tests values, so it works as a membership test here. createRemotePath,
     * loadListing and the upload code add to it, and only clearSession empties it.
     */
    Hashtable knownDirs = new Hashtable();

    /**
     * Total bytes of each local selection path, filled by getFileCount and getTotalSize.
     * clearCaches and resetConnection leave it in place.
     */
    public Hashtable sizeTotals = new Hashtable();

    /**
     * File count of each local selection path, filled together with sizeTotals.
     */
    public Hashtable countCache = new Hashtable();

    /**
     * Local scratch file uftp.tmp inside the temp directory, set by initTempPaths.
     */
    File tempFile = null;

    /**
     * Current local directory. On Windows-style separators the pseudo-root \ makes
     * buildSortedEntries list drives; elsewhere / is the file system root.
     */
    File localDir = null;

    /**
     * Parent of localDir, which goUpLocal moves to. buildSortedEntries recomputes it from localDir
     * for each local listing.
     */
    File localParentDir = null;

    /**
     * When true, UploadScan passes the collected files through filterUnchanged before the transfer
     * starts.
     */
    boolean skipUnchanged = false;

    /**
     * When true, filterUnchanged drops a same-sized file only if the local copy is not newer than
     * the remote date minus resumeWindow. When false, equal sizes alone drop the file.
     */
    boolean compareDates = true;

    /**
     * Slack in minutes for the date test in filterUnchanged. Each unit takes 60000 milliseconds
     * off the remote date.
     */
    int resumeWindow = 0;

    /**
     * Extensions to keep, lower case and without the dot, checked by collectFiles and by both
     * listing builders. An empty vector keeps every file, and the listing builders also keep every
     * file when it holds "*".
     */
    Vector fileFilters = new Vector();

    /**
     * Extensions sent in ASCII by openUpload and openDownload when the view's mode is 2.
     */
    Vector asciiExtensions = new Vector();

    /**
     * Remote path prefix that navigation and folder creation must stay under; the empty string
     * allows any path. ConnectTask sets it to the start directory when useCurrentRoot is on.
     */
    String allowedRoot = "";

    boolean useCurrentRoot = false;

    /**
     * View that receives display text, dialogs and FtpEvents. Many methods call it without a null
     * check, so it has to be set before any remote or file work.
     */
    transient FtpView eventListener = null;

    /**
     * True after a successful connect or reconnect, false after resetConnection.
     */
    boolean sessionOpen = false;

    String hostName = "";

    int port = 21;

    boolean passiveMode;

    FtpConnection connection;

    String userName;

    String password;

    /**
     * Remote current directory as last set by fetchPwd, changeDirectory or goUpRemote. It has no
     * trailing separator, so after PWD the root is held as the empty string.
     */
    String remoteDir = "";

    /**
     * Remote folder that ConnectTask creates after login. A value without a leading separator is
     * placed under the login directory.
     */
    String createDirectoryOnStartup = "";

    String dirOverride = "";

    String agentName = "";

    /**
     * Local separator given by setFileSeparator. Any value other than "/" makes isWindowsPath
     * true.
     */
    String fileSeparator = "";

    /**
     * Remote separator. connect picks \ or / from the login directory, and ConnectTask switches it
     * to "." for MVS, OS/400 and Tandem servers.
     */
    String pathSeparator = "/";

    String appDir = "";

    /**
     * Name of the per-user data folder, which holds the temp folder and resume.dat.
     */
    String appDataDirName = ".unlimitedftp";

    /**
     * Operating system name given through setOsName. isMacOs looks for "OS X" in this field rather
     * than in the os.name property.
     */
    String osName = "";

    /**
     * When true, uploads ignore the local folder structure. collectFiles leaves folders out,
     * uploadFiles creates no remote folders, and each file is sent under its bare name.
     */
    boolean flatMode = false;

    /**
     * Maps a local path to the remote name uploadFiles uses instead of the one it built.
     */
    Hashtable renameMap = new Hashtable();

    /**
     * Most entries a transfer task processes; -1 lets it process all of them.
     */
    int transferLimit = -1;

    /**
     * Lets a failed remote command call reconnect with the current directory and then retry.
     */
    boolean autoReconnect = false;

    /**
     * Set after a remote failure that was not a 5xx reply and was not recovered by reconnecting.
     * checkAlive then reports the session as dead unless it is in forwarding mode, and ConnectTask
     * clears the flag before each connect.
     */
    boolean aborted = false;

    public static final int MODE_DIRECT = 0;

    /** Secure Forwarding connection mode */

    public static final int MODE_FORWARD = 1;

    public static final int MODE_SECURE = 3;

    public static final int MODE_PROXY = 4;

    /**
     * Connection kind chosen through setProtocol. The value 2 has no named constant and makes
     * connect try direct FTP first, then forwarding. refreshListing may switch between direct and
     * forwarding on its own.
     */
    int protocol = MODE_DIRECT;

    public static final int BUFFER_SIZE = 500;

    int socketTimeout = -1;

    int dataTimeout = -1;

    boolean keepAlive = true;

    int connectTimeout = 20000;

    boolean sendSizeFirst = false;

    /**
     * Wildcard patterns checked by isVisibleName, each stored as both key and value. By default
     * they hide matching names; with inclusiveFilter they show only matching names.
     */
    Hashtable filterPatterns = new Hashtable();

    String forwardHost = "";

    private boolean secureForward;

    /**
     * When true, isVisibleName skips the platform hidden test and buildSortedEntries keeps
     * filtered files. The filter patterns still apply.
     */
    boolean showHidden = false;

    /**
     * When an upload is cancelled, each remote file listed in completedNames is deleted.
     */
    boolean deleteOnCancel = false;

    /**
     * Buffer size that uploadFiles gives each TransferThread, except on Apple JVMs where
     * isUnixLikeRoot holds, which get fixed sizes.
     */
    private int bufferSize = 512;

    /**
     * Remote directory a TransferTask enters before uploading and leaves with goUpDirectory when
     * it ends. It is cleared when the change into it fails.
     */
    String pendingDir = "";

    boolean showHost = true;

    /**
     * When true, local rows carry 0 and "-" in the size and date columns, and no length or
     * timestamp is read from disk.
     */
    private boolean listWithoutSizes;

    /**
     * Row markup shared by the listing builders: LESS_THAN separates the name, size and date
     * columns, PIPE adds one level of indent, and leading question marks tag the shortcut, root
     * and path rows.
     */
    public static final String QUESTION_MARK = "?";

    public static final String PIPE = "|";

    public static final String LESS_THAN = "<";

    private boolean accentStripping = false;

    /**
     * Reverses the meaning of filterPatterns, so only names that match a pattern are visible.
     */
    private boolean inclusiveFilter = false;

    /**
     * Host name wildcards. When the vector is not empty, connect returns 1 for a host that matches
     * none of them.
     */
    private Vector modeList = new Vector(0);

    /**
     * Reply read right after the connection is built, before login. ConnectTask searches it for
     * TANDEM.
     */
    private String serverReply;

    /**
     * When true, sizes are shown through TextFormat.formatKilobytes instead of as raw byte counts.
     */
    boolean humanSizes;

    /**
     * When true, each file is uploaded as name.tmp and renamed to its final name after the
     * transfer succeeds.
     */
    private boolean useTempFile = false;

    private boolean localSaveMode = true;

    /**
     * Works with localSaveMode at the end of an upload over forwarding: webMode on with
     * localSaveMode off calls saveToWebServer; otherwise the files may be moved to the server.
     */
    private boolean webMode;

    /**
     * SITE command template run after each uploaded file, with each "*" replaced by the remote
     * path. A null or empty value turns it off.
     */
    private String renamePattern;

    private boolean spacesToUnderscore;

    /**
     * Retry budget for one upload entry, shared by transfer retries and reconnect attempts.
     */
    private int maxRetries = 5;

    /**
     * Pause in milliseconds before each upload retry and between reconnect attempts.
     */
    private long retryDelay = 5000L;

    /**
     * When true, the listing request carries -a. setShowDotFiles clears the caches so the next
     * listing is fetched again with the new option.
     */
    private boolean showDotFiles = false;

    /**
     * When true, MDTM with the local modification time is sent for each upload entry.
     */
    private boolean preserveDates;

    int soLinger = -1;

    boolean licensed;

    boolean showLocalFiles = true;

    java.awt.Frame parentFrame;

    FtpView statusListener;

    FtpView progressListener;

    FtpView transferListener;

    /** Initialize empty session */

    public FtpSession3() {
        init();
    }

    public void debugLog(String message) {
        if ( debug ) {
            System.out.println(message);
        }
    }

    /** Set socket timeout (-1 for no timeout) */

    public void setSocketTimeout(int timeout) {
        socketTimeout = timeout;
    }

    /** Set data timeout (-1 for no timeout) */

    public void setDataTimeout(int timeout) {
        dataTimeout = timeout;
    }

    /** Get socket timeout (-1 for no timeout) */

    public int getSocketTimeout() {
        return socketTimeout;
    }

    /** Get data timeout (-1 for no timeout) */

    public int getDataTimeout() {
        return dataTimeout;
    }

    /** Set connect timeout */

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    /** Get connect timeout */

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** Clear internal caches of file listings, sizes and dates */

    public void clearCaches() {
        // Only the listing, size and date caches are emptied here; knownDirs and the local size
        // and count tables stay, and clearSession also empties knownDirs.
        dateCache.clear();
        sizeCache.clear();
        listingCache.clear();
    }

    /** Set sendSizeFirst feature on or off */

    public void setSendSizeFirst(boolean sendSizeFirst) {
        this.sendSizeFirst = sendSizeFirst;
    }

    /** Set connection protocol */

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /** Add a file name filter pattern */

    public void addFilterPattern(String pattern) {
        // Key and value are the same string, so contains, which tests values, finds the pattern
        // itself and a duplicate is not stored again.
        if ( !filterPatterns.contains(pattern) ) {
            filterPatterns.put(pattern, pattern);
        }

    }

    public void removeFilterPattern(String pattern) {
        if ( filterPatterns.contains(pattern) ) {
            filterPatterns.remove(pattern);
        }

    }

    /** Set forward host */

    public void setForwardHost(String host) {
        forwardHost = host;
    }

    /** Get connection protocol */

    public int getProtocol() {
        return protocol;
    }

    /** Get server type */

    public int getServerType() {
        return serverType;
    }

    /** Get forward host */

    public String getForwardHost() {
        return forwardHost;
    }

    public void setAutoReconnect(boolean x) {
        autoReconnect = x;
    }

    public void setTransferLimit(int x) {
        transferLimit = x;
    }

    public void setRenameMap(Hashtable x) {
        renameMap = x;
    }

    public void setFlatMode(boolean x) {
        flatMode = x;
    }

    public String getOsName() {
        return osName;
    }

    /** Get the secure forwarding service security and connection details */

    public String getSecurityInfo() {
        try {
            // Only forwarding connections report details. Any other protocol, or an exception from
            // the cast or the call, gives the fixed text.
            if ( protocol == MODE_FORWARD ) {
                return ((ForwardingConnection)connection).getSecurityInfo();
            }

            return "Connection not secure";
        } catch (Exception x) {
            return "Connection not secure";
        }

    }

    public void setOsName(String x) {
        osName = x;
    }

    /** Set agent name */

    public void setAgentName(String x) {
        agentName = x;
    }

    public void setDirOverride(String x) {
        dirOverride = x;
    }

    public void setSkipUnchanged(boolean x) {
        skipUnchanged = x;
    }

    public void setResumeWindow(int x) {
        resumeWindow = x;
    }

    public void setCompareDates(boolean x) {
        compareDates = x;
    }

    /** Return true if busy */

    public boolean isBusy() {
        return busy;
    }

    /** Register listener to FtpEvents */

    public void setEventListener(FtpView x) {
        eventListener = x;
    }

    public String getAppDir() {
        return appDir;
    }

    /** Start-up: the local root and the temp folders, once the app folder and separator are set */
    public void loadSettings() {
        initLocalRoot();
        initTempPaths();
    }

    /** Forget what the last connection learnt of the remote side */
    public void clearSession() {
        clearCaches();
        knownDirs.clear();
    }

    public void setLicensed(boolean x) {
        licensed = x;
    }

    public void setShowLocalFiles(boolean x) {
        showLocalFiles = x;
    }

    /** SO_LINGER in seconds for the FTP sockets (-1 for off) */
    public void setSoLinger(int x) {
        soLinger = x;
    }

    public void setParentFrame(java.awt.Frame x) {
        parentFrame = x;
    }

    public void setStatusListener(FtpView x) {
        statusListener = x;
    }

    public void setProgressListener(FtpView x) {
        progressListener = x;
    }

    public void setTransferListener(FtpView x) {
        transferListener = x;
    }

    /**
     * Does nothing when no listener is registered. fireErrorEvent, fireRefresh and fireChanged
     * send EVENT_END, EVENT_START and EVENT_PROGRESS through it.
     */
    void fireEvent(FtpEvent x) {
        if ( eventListener != null ) {
            eventListener.handleUFTPEvent(x);
        }

    }

    void fireErrorEvent() {
        fireEvent(new FtpEvent(this, FtpEvent.EVENT_END));
    }

    void fireRefresh() {
        fireEvent(new FtpEvent(this, FtpEvent.EVENT_START));
    }

    void fireChanged() {
        fireEvent(new FtpEvent(this, FtpEvent.EVENT_PROGRESS));
    }

    /**
     * Wraps the bare name in a File so the platform rules of isFilteredFile apply to it.
     */
    private boolean isHiddenName(String name) {
        return isFilteredFile(new File(name));
    }

    /**
     * The first platform test that applies decides. Apple JVMs where isUnixLikeRoot holds use the
     * two-argument form for FILTER_ONLY and FILTER_NONE. Mac OS X before 10.2 also hides dot names
     * and entries marked hidden, and 10.2 and later hide those plus names ending in .app. On other
     * platforms, connection mode 2 uses File.isHidden and any other mode keeps the file.
     */
    private boolean isFilteredFile(File file) {
        if ( isUnixLikeRoot() ) {
            return isFilteredFile(file, FILTER_ONLY)
                    || isFilteredFile(file, FILTER_NONE);
        } else if ( isMacOs() && !isMacOsXAtLeast102() ) {
            return file.isHidden()
                    || file.getName().startsWith(".")
                    || isFilteredFile(file, FILTER_ONLY)
                    || isFilteredFile(file, FILTER_NONE);
        } else if ( isMacOsXAtLeast102() ) {
            return file.isHidden()
                    || file.getName().startsWith(".")
                    || file.getName().endsWith(".app");
        } else if ( getConnectionMode() == 2 ) {
            return file.isHidden();
        }

        return false;
    }

    private void init() {
    }

    private boolean isFilteredFile(File file, int filter) {
        return false;
    }

    /**
     * Deletes each entry of the cache folder one level deep. Non-empty subfolders stay, because
     * File.delete does not remove them.
     */
    public void clearMrjCache() {
        // delete contents of mrj cache dir..
        String cacheDir = getMrjCacheDir();
        String[] list = new File(cacheDir).list();
        for ( int c = 0; c < list.length; c++ ) {
            new File(cacheDir + "/" + list[c]).delete();
        }

    }

    /**
     * Built from the system folder found by getSpecialFolder(3), so it depends on the MRJFileUtils
     * lookup.
     */
    public String getMrjCacheDir() {
        String systemFolder = getSpecialFolder(3);
        return systemFolder + "/" + "Application Support/MRJ Cache";
    }

    /** Get special folder as string: 2 desktop, 3 system, 4 temporary, 5 trash */

    private String getSpecialFolder(int folder) {
        // Looks the folder up through MRJFileUtils. The trash on Mac OS X is the exception: it is
        // ~/.Trash, created when missing. Codes other than 2 to 5 give the empty string.
        try {
            String str = "";
            if ( folder == 3 ) {
                str = MRJFileUtils.findFolder(MRJFileUtils.kSystemFolderType)
                        .toString();
            } else if ( folder == 2 ) {
                str = MRJFileUtils.findFolder(MRJFileUtils.kDesktopFolderType)
                        .toString();
            } else if ( folder == 4 ) {
                str = MRJFileUtils
                        .findFolder(MRJFileUtils.kTemporaryFolderType)
                        .toString();
            } else if ( folder == 5 ) {
                if ( isMacOs() ) {
                    String trashPath = System.getProperty("user.home") + "/.Trash/";

                    if ( !new File(trashPath).exists() ) {
                        makeDirectories(trashPath);
                    }

                    str = trashPath;
                } else {
                    str = MRJFileUtils.findFolder(MRJFileUtils.kTrashFolderType)
                            .toString();
                }

            }

            // A trailing slash is cut so callers can append "/" plus a name, e.g. ~/.Trash/
            // becomes ~/.Trash.
            if ( str.endsWith("/") ) {
                str = str.substring(0, str.length() - 1);
            }

            return str;
        } catch (Exception x) {
            // Any exception is shown to the view, and "/" is returned in place of the folder.
            eventListener.display(x);
            return "/";
        }

    }

    public String getUserDirPath() {
        String userDir = System.getProperty("user.dir");
        String userName = System.getProperty("user.name");
        return userDir.substring(0,userDir.lastIndexOf(userName)+userName.length());     
    }

    /**
     * The Microsoft JVM takes the profile folder from user.dir through getUserDirPath, and other
     * JVMs use user.home. Both then append NetHood after a backslash.
     */
    public String getNetHoodPath() {

        if ( isMicrosoftJvm() ) {
            return getUserDirPath() + "\\NetHood";
        } else {
            return System.getProperty("user.home") + "\\NetHood";
        }

    }

    /** Get fully qualified drive:\Desktop\ */

    public String getDesktopPath() {
        // On the Microsoft JVM, user.dir itself is taken as the desktop. Elsewhere the first
        // localized Desktop folder that exists under user.home is returned, or the empty string
        // when none exists.
        String desktopPath = "";
        String[] localizedDesktop = {"Desktop", "Escritorio", "Mon bureau",
                                     "\u00c1rea de trabalho"};

        if ( isMicrosoftJvm() ) {
            desktopPath = System.getProperty("user.dir");
        } else {
            for ( int c = 0; c < localizedDesktop.length; c++ ) {
                String str = System.getProperty("user.home") + "\\"
                        + localizedDesktop[c];

                if ( new File(str).exists() ) {
                    desktopPath = str;
                    break;
                }

            }

        }

        return desktopPath;
    }

    public String getHomeStub() {
        return "";
    }

    public String getDocumentsStub() {
        return "";
    }

    /**
     * Probes each localized folder name in order and returns the first one that exists, or the
     * empty string. The profile folder is cut from user.dir on the Microsoft JVM, as in
     * getUserDirPath, and comes from user.home elsewhere.
     */
    public String getMyDocumentsPath() {
        String localizedMyDocs[] = {"My Documents", "Mis Documentos",
                                    "Mis documentos", "Eigene Dateien",
                                    "Eigene dateien", "Mes Documents",
                                    "Mes documents", "Meus documentos",
                                    "Meus Documentos"};

        String myDocumentsPath = "";

        for ( int c = 0; c < localizedMyDocs.length; c++ ) {
            String str;
            if ( isMicrosoftJvm() ) {
                String userDir = System.getProperty("user.dir");
                String userName = System.getProperty("user.name");
                str = userDir.substring(0,userDir.lastIndexOf(userName)+userName.length())
                      + "\\" + localizedMyDocs[c];
            } else {
                str = System.getProperty("user.home") + "\\"
                        + localizedMyDocs[c];
            }

            if ( new File(str).exists() ) {
                myDocumentsPath = str;
                break;
            }

        }

        return myDocumentsPath;
    }

    /**
     * Choosing the current column again flips the direction, and a new column starts ascending;
     * e.g. name, name, then size gives ascending, descending, then size ascending.
     */
    public void toggleSortColumn(int col) {
        if ( sortColumn == col ) {
            sortColumnAsc = !sortColumnAsc;
        } else {
            sortColumnAsc = true;
            sortColumn = col;
        }

    }

    public void toggleSortField(int col) {
        if ( sortField == col ) {
            sortFieldAsc = !sortFieldAsc;
        } else {
            sortFieldAsc = true;
            sortField = col;
        }

    }

    /**
     * Unless the connection mode is 2 or 3, the Microsoft PolicyEngine first asserts the NETIO,
     * FILEIO, PROPERTY, EXEC and UI permissions. The same five assertions open many methods below.
     */
    public void setAppDir(String x) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // The given folder is kept unless a later test replaces it. Windows NT takes the profile
        // folder from getUserDirPath, and an Apple JVM takes the desktop folder; the Apple test
        // runs last, so it wins if both apply.
        appDir = x;

        if ( isWindowsNt() ) {
            appDir = getUserDirPath();
        }

        if ( isMacJvm() ) {
            appDir = getSpecialFolder(2);
        }

    }

    public void markBusy(boolean flag) {
        busy = flag;
    }

    public void setHostName(String x) {
        hostName = x;
    }

    public void setPort(int x) {
        port = x;
    }

    public void setFileSeparator(String x) {
        fileSeparator = x;
    }

    public String getTempDir() {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // Uses <app data>/temp, creating one level with mkdir. If that folder is still not
        // writable, for example because its parent is missing, java.io.tmpdir is used instead.
        String tempDir = getAppDataDir() + getFileSeparator() + "temp";
        new File(tempDir).mkdir();

        if ( !new File(tempDir).canWrite() ) {
            tempDir = System.getProperty("java.io.tmpdir");
        }

        return tempDir;
    }

    public String getAppDataDir() {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        String appDataDir = "";

        // On Apple JVMs where isUnixLikeRoot holds, the data folder goes under the system
        // temporary folder from getSpecialFolder(4); elsewhere it goes under appDir.
        if ( isUnixLikeRoot() ) {
            appDataDir = (getSpecialFolder(4)
                    + getFileSeparator() + appDataDirName);
        } else {
            appDataDir = (getAppDir() + getFileSeparator() + appDataDirName);
        }

        // mkdir creates only the last level. An unwritable result falls back to java.io.tmpdir, so
        // resume.dat and the temp files then live there.
        new File(appDataDir).mkdir();

        if ( !new File(appDataDir).canWrite() ) {
            appDataDir = System.getProperty("java.io.tmpdir");
        }

        return appDataDir;
    }

    public void setPassiveMode(boolean x) {
        passiveMode = x;
    }

    public String getPathSeparator() {
        return pathSeparator;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    public void setFileFilters(Vector x) {
        fileFilters = x;
    }

    public void setAsciiExtensions(Vector x) {
        asciiExtensions = x;
    }

    public void setUseCurrentRoot(boolean x) {
        useCurrentRoot = x;
    }

    public void initLocalRoot() {
        // Both local fields start at the root: \ with Windows-style separators, where
        // buildSortedEntries lists the drives, and / elsewhere.
        if ( isWindowsPath() ) {
            localDir = new File("\\");
            localParentDir = new File("\\");
        } else {
            localDir = new File("/");
            localParentDir = new File("/");
        }

    }

    public void initTempPaths() {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // mkdirs builds the whole <appDir>/.unlimitedftp/temp chain, so the single-level mkdir
        // calls in getAppDataDir and getTempDir find it in place. Connection mode 3 builds the
        // chain under the system temporary folder instead.
        if ( getConnectionMode() != 3 ) {
            makeDirectories(getAppDir() + getFileSeparator() + appDataDirName
                    + getFileSeparator() + "temp");
        } else if ( getConnectionMode() == 3 ) {
            makeDirectories(getSpecialFolder(4)
                    + getFileSeparator() + appDataDirName
                    + getFileSeparator() + "temp");
        }

        tempFile = new File(getTempDir() + getFileSeparator() + "uftp.tmp");
    }

    public String getLocalRootName() {
        // Apple JVMs return the first root name found inside localDir, ignoring case, then fall
        // back to Mac_OS_X on OS X or the empty string. Other platforms return localDir up to and
        // including its first separator in upper case, e.g. c:\temp\x gives C:\.
        if ( isMacJvm() ) {
            String compare = localDir.toString().toLowerCase();
            String[] rootList = getRoots();
            for ( int c = 0; c < rootList.length; c++ ) {
                if ( compare.indexOf(rootList[c].toLowerCase()) != -1 ) {
                    return rootList[c];
                }

            }

            if ( isMacOs() ) {
                return "Mac_OS_X";
            }

            return "";
        } else {
            return localDir.toString()
                    .substring(0, localDir.toString()
                            .indexOf(getFileSeparator()) + 1)
                    .toUpperCase();
        }

    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean ensureConnected() {
        return checkAlive(true);
    }

    /**
     * In effect: true while busy, false when there is no connection, and otherwise true unless
     * aborted is set. Forwarding mode clears aborted first, so a forwarding session with a
     * connection always counts as alive.
     */
    public boolean checkAlive(boolean ensure) {
        if ( busy ) {
            return true;
        }

        if ( protocol == MODE_FORWARD ) {
            aborted = false;
        }

        if ( connection == null ) {
            return false;
        } else if ( aborted || (connection.isOpen() && !autoReconnect) ) {
            return protocol == MODE_FORWARD ? true : !aborted;
        } else {
            return true;
        }

    }

    /**
     * Tears down the old connection, builds a new one for the current protocol, logs in again
     * unless the protocol is MODE_SECURE, sets passive mode and changes back to previousDir. Any
     * failure returns false instead of throwing.
     */
    public boolean reconnect(String previousDir) {

        try {
            // busy is set so the disconnect runs alone. If disconnect throws, the connection is
            // aborted instead and a failure of that is ignored.
            if ( connection.isConnected() && !busy ) {
                busy = true;
                connection.disconnect();
                eventListener.display(connection.getLastReply());
            }

        } catch (Exception x) {

            try {
                connection.abort();
            } catch (Exception y) {
            }

        }

        try {
            // resetConnection empties the caches and sets connection to null, so the connect
            // method below builds a new one.
            resetConnection();

            eventListener.display("Connection lost... reconnecting\n");

            try {

                if ( getProtocol() == MODE_DIRECT ) {
                    connectFtp();
                } else if ( getProtocol() == MODE_FORWARD ) {
                    connectForwarding();
                } else if ( getProtocol() == MODE_SECURE ) {
                    connectOs400();
                } else if ( getProtocol() == MODE_PROXY ) {
                    connectTandem();
                } else if ( getProtocol() == 2 ) {
                    // Protocol value 2 goes through connectWithFallback, which tries direct FTP
                    // and switches the protocol to forwarding if that throws.
                    connectWithFallback();
                }

                serverReply = connection.getLastReply();
                eventListener.display(serverReply);
            } catch (NoRouteToHostException x) {
                return false;
            } catch (UnknownHostException x) {
                return false;
            } catch (ConnectException x) {
                eventListener.display(x);
                return false;
            }

            if ( protocol != MODE_SECURE ) {

                try {
                    busy = true;
                    connection.login(userName, password);
                    connection.getLastReply();
                    connection.setPassiveMode(passiveMode);
                    connection.getLastReply();
                    busy = false;
                } catch (IOException x) {
                    eventListener.display(connection.getLastReply());
                    resetConnection();
                    return false;
                }

            }

            // Callers pass getCurrentDir(false), which returns the empty string for the root, so
            // an empty value is turned back into the separator before CWD.
            if ( previousDir.equals("") ) {
                previousDir = getPathSeparator();
            }

            connection.changeDirectory(previousDir);
            connection.getLastReply();
            sessionOpen = true;
            aborted = false;
            busy = false;
            return true;
        } catch (Exception x) {
            return false;
        }

    }

    /**
     * The return inside finally runs whatever happens and replaces any exception, so this always
     * returns true. The listing, size and date caches get new Hashtables, while knownDirs and any
     * table a caller still holds are left as they were.
     */
    public boolean resetConnection() {

        try {

            try {
                // A disconnect is sent only when no other command holds busy. An exception here,
                // including one from a null connection, leads to abort, and a failure of abort is
                // ignored.
                if ( connection.isConnected() && !busy ) {
                    busy = true;
                    connection.disconnect();
                    eventListener.display(connection.getLastReply());
                }

            } catch (Exception x) {

                try {
                    connection.abort();
                } catch (Exception y) {
                }

            }

        } finally {

            listingCache = new Hashtable();
            sizeCache = new Hashtable();
            dateCache = new Hashtable();
            connection = null;
            sessionOpen = false;
            serverType = SERVER_GENERIC;
            busy = false;
            return true;
        }

    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public void setConnectionMode(int x) {
        connectionMode = x;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    /**
     * Creates each missing level of the path in turn and records each created level in knownDirs;
     * e.g. /a/b/c asks for /a, then /a/b, then /a/b/c.
     */
    public boolean createRemotePath(String path) {
        // Case-sensitive prefix test against allowedRoot.
        if ( !path.startsWith(allowedRoot) ) {

            eventListener.display("Browsing is limited to " + allowedRoot
                    + " and it's sub-directories.\n");
            return false;
        }

        if ( ensureConnected() && !busy ) {

            try {
                busy = true;
                StringTokenizer parse = new StringTokenizer(path,
                        getPathSeparator());
                String partialPath = "";

                // With / the walk starts at the root. With any other separator the first component
                // is sent bare, e.g. a\b asks for a, then a\b.
                if ( getPathSeparator().equals("/") ) {
                    partialPath += getPathSeparator();
                }

                String reply = "";

                while (parse.hasMoreTokens()) {
                    String currentPath = partialPath + parse.nextToken();

                    // Only levels that knownDirs and the cached listings do not already show are
                    // sent as MKD.
                    if ( !isKnownDir(currentPath) ) {

                        try {
                            connection.makeDirectory(currentPath);
                            reply = connection.getLastReply();
                            knownDirs.put(currentPath, currentPath);
                        } catch (FtpException x) {
                            reply = connection.getLastReply();
                            busy = false;

                            if ( reply.toLowerCase().indexOf("quota") != -1 ) {
                                eventListener.display(connection.getLastCommand() + "\n");
                                eventListener.display(reply);
                                // The dialog drops the first four characters of the reply, the
                                // three-digit code and the character after it, e.g. "552 Quota
                                // exceeded" shows "Quota exceeded".
                                eventListener.showMessageDialog(
                                        eventListener.getProperties()
                                                .getProperty("DIALOG.ERROR.TITLE"),
                                        reply.substring(4, reply.length())
                                                .trim());

                                return false;
                            }

                            if ( !parse.hasMoreTokens() ) {
                                eventListener.display(connection.getLastCommand() + "\n");
                                eventListener.display(reply);
                                return false;
                            }

                        }

                    } else if ( !parse.hasMoreTokens() ) {
                        // A last level that is already known counts as failure, so callers can
                        // tell that nothing was created.
                        busy = false;
                        eventListener.display("Directory already exists.");
                        return false;
                    }

                    partialPath = currentPath + getPathSeparator();
                }

                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(reply);

                busy = false;
                return true;
            } catch (Exception x) {
                eventListener.display(connection.getLastCommand());
                eventListener.display(connection.getLastReply());

                busy = false;
                return false;
            }

        } else {
            return false;
        }

    }

    /** Return vector of file names */

    protected Vector listPath(String path) throws Exception {
        // Passes no observer, so the walk cannot be cancelled.
        return collectFiles(path, (ToggleModel)null);
    }

    protected Vector collectFiles(String name, ToggleModel observer) throws Exception {
        return collectFiles(name, observer, true);
    }

    /** Return vector of file names */

    protected Vector collectFiles(String name, ToggleModel observer,
                                  boolean recursive) throws Exception {

        // Returns local paths depth first, each folder before its contents, so a remote folder can
        // be created before files are sent into it. The recursive flag only decides whether folder
        // paths themselves are returned; files in subfolders are gathered either way. flatMode
        // also leaves folders out.
        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // Only the text before the first "<" is used, so a display row of the form path<size<date
        // gives just its path.
        StringTokenizer tokens = new StringTokenizer(name, "<");
        String path = tokens.nextToken();

        Vector results = new Vector();

        // A path that contains a parent step such as ..\ gives an empty result.
        if ( path.indexOf(".." + getFileSeparator()) != -1 ) {
            return results;
        }

        if ( path.endsWith(getFileSeparator()) ) {
            path = path.substring(0, path.length() - 1);
        }

        File item = new File(path);

        // A hidden or pattern-filtered name drops the entry and, for a folder, everything under
        // it.
        if ( !isVisibleName(item.getName()) ) {
            return results;
        }

        if ( item.isFile() ) {

            // A file passes when no extension filter is set or when its lower-case extension is
            // listed.
            if ( fileFilters.size() == 0
                    || fileFilters.contains(getExtension(path)) ) {
                results.addElement(path);
            }

            return results;
        }

        if ( item.isDirectory() ) {

            if ( !flatMode && recursive ) {
                results.addElement(path);
            }

            String[] filenames = item.list();

            for ( int c = 0; c < filenames.length; c++ ) {

                // Once the observer reports a cancel, the walk stops and the paths gathered so far
                // are returned.
                if ( observer == null || (observer != null && !observer.isCancelled()) ) {
                    results = appendAll(
                            results,
                            collectFiles(path + getFileSeparator()
                            + filenames[c],
                            observer, recursive));
                } else {
                    break;
                }

            }

            return results;
        }

        // A path that is neither file nor folder but contains * is split at its last separator,
        // e.g. C:\docs\*.txt lists C:\docs and keeps the names that match *.txt.
        if ( path.indexOf("*") != -1 ) {
            String dirPath = path.substring(0,
                    path.lastIndexOf(getFileSeparator()));

            String fileSpec = path.substring(
                    path.lastIndexOf(getFileSeparator()) + 1,
                    path.length());

            String[] filenames = new File(dirPath).list();
            for ( int c = 0; c < filenames.length && observer != null && !observer.isCancelled(); c++ ) {

                if ( matchesWildcard(filenames[c], fileSpec) ) {
                    results = appendAll(
                            results,
                            collectFiles(dirPath
                            + getFileSeparator()
                            + filenames[c],
                     observer,
                     recursive));
                }

            }

            return results;
        }

        return results;
    }

    public String getLocalPath() {
        // The Windows pseudo-root \ is returned as it stands, because its absolute path would name
        // the current drive's root.
        String localPath = localDir.getAbsolutePath();

        if ( isWindowsPath() && localDir.toString().equals("\\") ) {
            localPath = "\\";
        }

        return localPath;
    }

    public void goUpLocal() {
        // A three-character Windows path such as C:\ goes up to the drive list at \.
        if ( isWindowsPath()
                && localDir.toString().length() == 3 ) {
            localDir = new File("\\");
            localParentDir = new File("\\");
        } else {

            // parentPath is localDir cut at its last separator, e.g. C:\a\b gives C:\a. A result
            // with no separator left, such as C:, gets one appended and becomes C:\.
            String parentPath = localDir.toString()
                    .substring(0, localDir.toString()
                            .lastIndexOf(getFileSeparator()));

            if ( isWindowsPath() && parentPath.startsWith("\\") ) {
                parentPath = parentPath.substring(1, parentPath.length());
            }

            if ( parentPath.lastIndexOf(getFileSeparator()) == -1 ) {
                parentPath = parentPath + getFileSeparator();
            }

            // localDir moves to the stored parent, and localParentDir is rebuilt from parentPath.
            // buildSortedEntries recomputes the parent on the next local listing.
            localDir = localParentDir;

            if ( isWindowsPath() && localDir.toString().length() == 3 ) {
                localParentDir = new File("\\");
            } else {
                localParentDir = new File(parentPath);
            }

        }

        sortColumn = 0;
        sortColumnAsc = true;
    }

    public ConnectTask connectWithLogin(String usernm, String passwrd) {
        // Returns at once with the running ConnectTask. Success or failure reaches the view
        // through the task's notifications and the listener calls made by its run method.
        userName = usernm;
        password = passwrd;
        ConnectTask task = new ConnectTask(this);
        // The view observes the task before its thread starts, so it cannot miss the task's end.
        if ( eventListener instanceof Observer ) {
            task.addObserver((Observer)eventListener);
        }
        new Thread(task).start();
        return task;
    }

    void connectFtp() throws Exception {
        // Builds the plain FTP client with the session's timeouts, passing connection mode 0 as
        // the last constructor flag, then hands it the debug and SO_LINGER settings.
        connection = new FtpClient(hostName, port, connectTimeout,
                socketTimeout, dataTimeout, keepAlive,
                getConnectionMode() == 0);
        connection.setDebug(debug);
        ((FtpClient)connection).setSoLinger(soLinger);
    }

    void connectOs400() throws Exception {
    }

    void connectTandem() throws Exception {
    }

    void connectForwarding() throws Exception {

        // Passive mode is set twice, first from connection mode 0 and then from passiveMode; the
        // passiveMode call comes last.
        connection = new ForwardingConnection(hostName, port, getForwardHost());
        connection.setPassiveMode(getConnectionMode() == 0);
        ((ForwardingConnection)connection).setUnixLikeRoot(isUnixLikeRoot());
        connection.setPassiveMode(passiveMode);

        ((ForwardingConnection)connection).setSecureForward(isSecureForward());
        ((ForwardingConnection)connection).setLocalSaveMode(isLocalSaveMode());
        eventListener
                .display("Service forwarding agent: " + getForwardHost() + "\n");

    }

    void connectWithFallback() throws Exception {

        // The protocol is rewritten to whichever kind connected, so later reconnects and listings
        // use that kind directly rather than the fallback value 2.
        try {
            connectFtp();
            setProtocol(MODE_DIRECT);
        } catch (Exception x) {
            connectForwarding();
            setProtocol(MODE_FORWARD);
        }

    }

    /** Connect and log in: 0 on success, 1 on connect error, 2 on logon error */

    public int connect() {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // A non-empty mode list acts as an allow list of host wildcards, e.g. ftp* admits ftp1. A
        // host that matches none of them gets 1 before any network traffic.
        Vector list = getModeList();
        if (list.size() != 0) {
            boolean authorized = false;
            for (int x = 0; x < list.size(); x++) {
                if (matchesWildcard(hostName, list.elementAt(x).toString())) {
                    authorized = true;
                }
            }

            if ( authorized == false ) {
                return 1;
            }
        }

        try {

            // Only a session without a live connection connects. A live or busy session falls
            // through to return 1.
            if ( !checkAlive(false) && !busy ) {

                try {

                    if ( getProtocol() == MODE_DIRECT ) {
                        connectFtp();
                    } else if ( getProtocol() == MODE_FORWARD ) {
                        connectForwarding();
                    } else if ( getProtocol() == MODE_SECURE ) {
                        connectOs400();
                    } else if ( getProtocol() == MODE_PROXY ) {
                        connectTandem();
                    } else if ( getProtocol() == 2 ) {
                        connectWithFallback();
                    }

                    serverReply = connection.getLastReply();
                    eventListener.display(serverReply);
                } catch (NoRouteToHostException x) {
                    return 1;
                } catch (UnknownHostException x) {
                    return 1;
                } catch (ConnectException x) {
                    eventListener.display(x);
                    return 1;
                } catch (FtpProtocolException x) {
                    eventListener.display(x);
                    return 1;
                }

                // MODE_SECURE connections skip the explicit login.
                if ( protocol != MODE_SECURE ) {

                    try {
                        busy = true;
                        connection.login(userName, password);
                        connection.setPassiveMode(passiveMode);
                        busy = false;
                    } catch (IOException x) {
                        eventListener.display(connection.getLastReply());
                        resetConnection();
                        eventListener.display(x.toString() + "\n");
                        busy = false;

                        if ( protocol == MODE_FORWARD ) {
                            return 1;
                        }

                        return 2;
                    }

                }

                busy = true;
                String reply = connection.getLastReply();
                busy = false;

                eventListener.display(reply);
                sessionOpen = true;
                // fetchPwd stores the login directory in remoteDir, and the next line reads it to
                // choose the remote separator.
                fetchPwd();

                // a remote path without forward slashes is taken as a Windows path
                pathSeparator = remoteDir.indexOf("/") == -1 && !remoteDir.equals("") ? "\\" : "/";
                busy = true;
                eventListener.display(connection.getLastReply());
                busy = false;
                return 0;
            }

            return 1;
        } catch (Exception x) {
            // Any other exception, including one from fetchPwd, drops the half-built connection
            // and maps to 1.
            eventListener.display(x);
            resetConnection();
            busy = false;
            return 1;
        }

    }

    /**
     * The empty string counts as known. Otherwise a trailing separator is cut, knownDirs is
     * checked, and then isKnownPath looks the path up in sizeCache once its parent has been
     * listed.
     */
    boolean isKnownDir(String path) {

        if ( path.equals("") ) {
            return true;
        }

        if ( path.endsWith(getPathSeparator()) ) {
            path = path.substring(0, path.length() - 1);
        }

        if ( knownDirs.contains(path) ) {
            return true;
        }

        return isKnownPath(path);
    }

    /**
     * name must contain the remote separator. Everything before the last one is the parent, and an
     * empty parent becomes the separator itself, e.g. /a/b.txt has parent /a and /b.txt has parent
     * /.
     */
    boolean isKnownPath(String name) {

        String basePath = name.substring(0,
                name.lastIndexOf(getPathSeparator()));

        if ( basePath.equals("") ) {
            basePath = getPathSeparator();
        }

        if ( !listingCache.containsKey(basePath) ) {
            String savePath = getCurrentDir(false);

            if ( savePath.compareTo("") == 0 ) {
                savePath = getPathSeparator();
            }

            // visit the parent directory to load its listing into the caches
            if ( changeDirectory(basePath) ) {
                refreshListing();
                changeDirectory(savePath);
            }

        }

        // parseListing puts directories as well as files into sizeCache, so this answers for
        // either.
        return sizeCache.containsKey(name);
    }

    /**
     * Creates every missing level. It returns false when nothing was created, which includes a
     * folder that already existed.
     */
    public boolean makeDirectories(String path) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        return new File(path).mkdirs();
    }

    /**
     * MVS paths use "." as separator, so that server type goes up with CDUP and reads the new
     * directory back from the server. Other types compute the parent locally.
     */
    public boolean goUpDirectory() {

        if ( serverType == SERVER_MVS ) {
            return cdUpRemote();
        } else {
            return goUpRemote();
        }

    }

    /**
     * Sends CDUP, then reads the new remoteDir through getCurrentDirPath, which sends PWD. A
     * failure only shows the reply.
     */
    public boolean cdUpRemote() {

        if ( ensureConnected() && !busy ) {

            try {
                busy = true;
                connection.changeToParentDirectory();
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());
                busy = false;
                remoteDir = getCurrentDirPath();
                sortFieldAsc = true;
                return true;
            } catch (Exception x) {
                busy = true;
                String reply = connection.getLastReply();
                eventListener.display(reply);
                busy = false;
                sortFieldAsc = true;
                return false;
            }

        } else {
            return false;
        }

    }

    public boolean goUpRemote() {
        String previousPath = "";

        // The root, held as the empty string, is treated as "/".
        if ( remoteDir.compareTo("") != 0 ) {
            previousPath = remoteDir;
        } else {
            previousPath = "/";
        }

        String goUpPath = "";

        // e.g. /home/user gives /home, while /home and / both give the empty string. A path
        // without the separator makes substring throw, and the separator is used instead.
        try {
            goUpPath = previousPath.substring(0,
                    previousPath.lastIndexOf(getPathSeparator()));
        } catch (Exception x) {
            goUpPath = getPathSeparator();
        }

        if ( goUpPath.endsWith(getPathSeparator()) ) {
            goUpPath = goUpPath.substring(0, goUpPath.length() - 1);
        }

        // The new path must start with allowedRoot, ignoring case; e.g. with allowedRoot /home,
        // going up from /home to the empty string is refused.
        if ( !goUpPath.toLowerCase().startsWith(allowedRoot.toLowerCase()) ) {

            eventListener.display(eventListener.getProperties().getProperty("MESSAGE.BROWSING.LIMIT")
                    + " " + allowedRoot + "\n");

            return false;
        }

        if ( ensureConnected() && !busy ) {

            try {

                try {
                    busy = true;
                    connection.changeToParentDirectory();
                    eventListener.display(connection.getLastCommand() + "\n");
                    eventListener.display(connection.getLastReply());
                    busy = false;
                } catch (SocketException x) {

                    if ( autoReconnect && this.reconnect(getCurrentDir(false)) ) {
                        busy = true;
                        connection.changeToParentDirectory();
                        eventListener.display(connection.getLastCommand() + "\n");
                        eventListener.display(connection.getLastReply());
                        busy = false;
                    }

                }

                // remoteDir is set from the parent computed above rather than read back with PWD.
                remoteDir = goUpPath;
                sortFieldAsc = true;
                return true;
            } catch (Exception x) {
                busy = true;

                String reply = connection.getLastReply();
                // Only the last line of a multi-line reply is kept and tested.
                StringTokenizer sp = new StringTokenizer(reply, "\n");
                while (sp.hasMoreTokens()) {
                    reply = sp.nextToken();
                }

                eventListener.display(reply + "\n");
                // A 5xx reply is a plain refusal and leaves the connection alone. Any other
                // failure reconnects and goes up again, or marks the session aborted and sends the
                // error event.
                if ( !reply.startsWith("5") ) {

                    if ( autoReconnect && this.reconnect(getCurrentDir(false)) ) {
                        goUpRemote();
                    } else {
                        fireErrorEvent();
                        aborted = true;
                    }

                }

                busy = false;

                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isMacOsPath(String str) {
        if ( !isMacJvm() ) {
            return false;
        } else {
            return false;
        }

    }

    public String[] getRoots() {
        String[] roots = {"/"};

        if ( isWindowsPath() ) {
            return listWindowsDrives();
        } else if ( isMacJvm() ) {
            return listRoots();
        } else {
            return roots;
        }

    }

    private String[] listRoots() {
        // On Apple JVMs where isUnixLikeRoot holds, the roots are the visible entries of /. On Mac
        // OS X they are the visible entries of /Volumes, with a Mac_OS_X entry added first before
        // 10.3. Other platforms get an empty array.
        Vector v = new Vector();

        if ( isUnixLikeRoot() ) {
            String[] list = new File("/").list();
            for ( int c = 0; c < list.length; c++ ) {
                if ( isVisibleName(list[c]) ) {
                    v.addElement(list[c]);
                }

            }

        } else if ( isMacOs() ) {

            if ( !isMacOsXAtLeast103() ) {
                v.addElement("Mac_OS_X");
            }

            String[] list = new File("/Volumes").list();
            for ( int c = 0; c < list.length; c++ ) {
                if ( isVisibleName(list[c]) ) {
                    v.addElement(list[c]);
                }

            }

        }

        String[] rootNames = new String[v.size()];
        v.copyInto(rootNames);
        return rootNames;
    }

    private String[] listWindowsDrives() {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        Vector v = new Vector();
        String driveLetter = null;
        String[] drives = {"A:\\", "C:\\", "D:\\", "E:\\", "F:\\", "G:\\",
                           "H:\\", "I:\\", "J:\\", "K:\\", "L:\\", "M:\\",
                           "N:\\", "O:\\", "P:\\", "Q:\\", "R:\\", "S:\\",
                           "T:\\", "U:\\", "V:\\", "W:\\", "X:\\", "Y:\\",
                           "Z:\\"};

        // On a Sun JVM the security manager is removed while the drives are probed and restored
        // afterwards.
        SecurityManager sm = null;
        if ( isSunJvm() ) {
            sm = System.getSecurityManager();
            System.setSecurityManager(null);
        }

        // File.listRoots is called by reflection. If that fails, or usesListRoots is false, A:\ is
        // listed unchecked and C:\ to Z:\ are kept when they exist and pass isVisibleName; the
        // table has no B:\.
        if ( usesListRoots() ) {

            try {
                File[] roots = (File[])File.class.getMethod("listRoots", (Class[])null)
                        .invoke(null, (Object[])null);
                for ( int c = 0; c < roots.length; c++ ) {
                    v.addElement(roots[c].getAbsolutePath());
                }

            } catch (Exception x) {
                v.addElement(drives[0]);
                for ( int c = 1; c < drives.length; c++ ) {
                    driveLetter = drives[c];
                    File rootDirTest = new File(driveLetter);
                    if ( isVisibleName(rootDirTest.getAbsolutePath())
                            && rootDirTest.exists() ) {
                        v.addElement(driveLetter);
                    }

                }

            }

        } else {
            v.addElement(drives[0]);
            for ( int c = 1; c < drives.length; c++ ) {
                driveLetter = drives[c];
                File rootDirTest = new File(driveLetter);
                if ( isVisibleName(rootDirTest.getAbsolutePath())
                        && rootDirTest.exists() ) {
                    v.addElement(driveLetter);
                }

            }

        }

        if ( isSunJvm() ) {
            System.setSecurityManager(sm);
        }

        String[] rootNames = new String[v.size()];
        v.copyInto(rootNames);
        return rootNames;
    }

    /**
     * Shell deletion with preserveUndo set.
     */
    private boolean deleteEntries(Vector items) {
        return shellDelete(items, true);
    }

    /**
     * Deletes through the Windows shell using the Microsoft JVM's DllLib and Shell32 classes, and
     * only in connection mode 1. Other modes return false without deleting anything.
     */
    private boolean shellDelete(Vector items, boolean preserveUndo) {
        PolicyEngine.assertPermission(PermissionID.NETIO);
        PolicyEngine.assertPermission(PermissionID.FILEIO);
        PolicyEngine.assertPermission(PermissionID.PROPERTY);
        PolicyEngine.assertPermission(PermissionID.EXEC);
        PolicyEngine.assertPermission(PermissionID.UI);

        if ( getConnectionMode() != 1 ) {
            return false;
        }

        String filenames = "";

        // pFrom takes NUL-separated names. Each name, without a trailing separator, is followed by
        // \0, and more than one item gets one extra \0 at the end, e.g. a and b become a\0b\0\0.
        for ( int c = 0; c < items.size(); c++ ) {
            String filename = items.elementAt(c).toString();

            if ( filename.endsWith(getFileSeparator()) ) {
                filename = filename.substring(0, filename.length() - 1);
            }

            filenames += filename + "\0";
        }

        if ( items.size() > 1 ) {
            filenames += "\0";
        }

        try {
            // The name list is copied into COM task memory and freed as soon as SHFileOperation
            // returns, before its result is checked.
            int hfiles = DllLib.stringToCoTaskMem(filenames);

            SHFILEOPSTRUCT sh = new SHFILEOPSTRUCT();
            sh.pFrom = hfiles;

            // FO_DELETE
            sh.wFunc = 3;

            if ( preserveUndo ) {
                sh.fFlags = 64;
            } else {
                sh.fFlags = 84;
            }

            int i = Shell32.SHFileOperation(sh);

            DllLib.freeCoTaskMem(hfiles);
            // A non-zero result is thrown with the last Win32 error code as its message, shown to
            // the view, and turned into false.
            if ( i != 0 ) {
                throw new Exception(String.valueOf(DllLib
                        .getLastWin32Error()));
            }

            return true;
        } catch (Exception x) {
            eventListener.display(x);
            return false;
        }

    }

    void deleteFile(String path) {
        deleteRecursive(path, false);
    }

    /**
     * Deletes depth first, children before their folder, because File.delete does not remove a
     * non-empty folder. Paths ending in a parent step such as ..\ are ignored.
     */
    void deleteRecursive(String path, boolean allFiles) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        if ( path.endsWith(".." + getFileSeparator()) ) {
            return;
        }

        if ( path.endsWith(getFileSeparator()) ) {
            path = path.substring(0, path.length() - 1);
        }

        boolean isMoved = false;

        if ( isMacJvm() && !allFiles ) {
            isMoved = isMacOsPath(path);
        }

        if ( !isMoved ) {
            File dirOut = new File(path);

            if ( dirOut.isDirectory() ) {
                String[] files = dirOut.list();

                for ( int c = 0; c < files.length; c++ ) {
                    deleteRecursive(path + getFileSeparator() + files[c],
                            allFiles);
                }

                dirOut.delete();
            } else {
                dirOut.delete();
            }
        }
    }

    public void trashFile(String path) {
        deleteRecursive(path, true);
    }

    public boolean deleteLocalFiles(Vector items) {
        return deleteEntries(items, false);
    }

    /**
     * Outside the Microsoft JVM, or when trashFlag is set, each item is deleted recursively in
     * Java. On the Microsoft JVM without trashFlag the Windows shell deletes the items with undo
     * kept. Either way the changed event is sent and true is returned.
     */
    public boolean deleteEntries(Vector items, boolean trashFlag) {
        if ( !isMicrosoftJvm() || trashFlag) {

            // A single item containing a wildcard, such as C:\tmp\*.log, is replaced by an empty
            // list, so nothing is deleted.
            if ( items.size() == 1
                    && items.elementAt(0).toString().indexOf("*") != -1 ) {
                items = new Vector();
            }

            for ( int c = 0; c < items.size(); c++ ) {
                deleteFile((String)items.elementAt(c));
            }

        } else {
            deleteEntries(items);
        }

        fireChanged();

        return true;

    }

    public boolean changeDirectory(String path) {
        // A leading .. goes up one level whatever follows it and reports true, e.g. ../x only goes
        // up.
        if ( path.trim().startsWith("..") ) {
            goUpDirectory();
            return true;
        }

        // The last path component must pass isVisibleName, so hidden or filtered folders cannot be
        // entered by name.
        if ( !isVisibleName(path.substring(path.lastIndexOf(getPathSeparator())
                + 1)) ) {
            return false;
        }

        if ( path.compareTo("") == 0 ) {
            path = getPathSeparator();
        }

        // Absolute paths are checked against allowedRoot, ignoring case. Relative paths are made
        // absolute only with the / separator, e.g. docs at the root becomes /docs, because the
        // root is held as the empty string.
        if ( path.startsWith(getPathSeparator()) ) {
            if ( !path.toLowerCase().startsWith(allowedRoot.toLowerCase()) ) {

                eventListener.display("Browsing is limited to " + allowedRoot
                        + " and it's sub-directories.\n");
                return false;
            }

        } else if ( getPathSeparator().equals("/") ) {

            path = getCurrentDir(false) + getPathSeparator() + path;

            if ( !path.toLowerCase().startsWith(allowedRoot.toLowerCase()) ) {

                eventListener.display("Browsing is limited to " + allowedRoot
                        + " and it's sub-directories.\n");
                return false;
            }

        }

        // The current directory gets the same trailing-separator state as path, so a request for
        // the directory already current sends no command.
        String currentDir = getCurrentDir(false);

        if ( !path.endsWith(getPathSeparator()) ) {
            if ( currentDir.endsWith(getPathSeparator()) ) {
                currentDir = currentDir.substring(0, currentDir.length() - 1);
            }

        } else {
            if ( !currentDir.endsWith(getPathSeparator()) ) {
                currentDir += getPathSeparator();
            }

        }

        if ( currentDir.equals(path) ) {
            return true;
        }

        if ( ensureConnected() && !busy ) {

            try {
                busy = true;
                connection.changeDirectory(path);
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());
                busy = false;
                // remoteDir takes path as given, without a PWD round trip.
                remoteDir = path;

                return true;
            } catch (Exception x) {

                // Only the last reply line is tested. A 5xx reply, or any failure on MODE_SECURE,
                // ends quietly with false. Other failures reconnect and retry the same path when
                // autoReconnect allows; otherwise the session is aborted.
                String caption = connection.getLastReply();
                StringTokenizer sp = new StringTokenizer(caption, "\n");
                while (sp.hasMoreTokens()) {
                    caption = sp.nextToken();
                }

                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(caption + "\n");
                if ( caption.startsWith("5") || protocol == MODE_SECURE ) {
                    busy = false;
                    return false;
                } else if ( autoReconnect && this.reconnect(getCurrentDir(false)) ) {

                    return this.changeDirectory(path);
                } else {
                    fireErrorEvent();
                    aborted = true;
                }

                busy = false;
                return false;
            }

        } else {
            return false;
        }

    }

    String getExtension(String path) {
        // Returns the lower-case text after the last dot, e.g. Photo.JPG gives jpg. A path without
        // a dot comes back whole and unchanged. A dot in a folder name counts when the file name
        // has none, e.g. my.dir/README gives dir/readme.
        if ( path.indexOf(".") == -1 ) {
            return path;
        }

        return path
                .substring(path.lastIndexOf(".") + 1, path.length())
                .toLowerCase();
    }

    protected static Vector appendAll(Vector to, Vector more) {
        // Appends the elements of more to to, in order, and returns to; more is left as it was.
        for ( int c = 0; c < more.size(); c++ ) {
            to.addElement(more.elementAt(c));
        }

        return to;
    }

    /** Remove files whose remote copy has the same size and is not older */

    Vector filterUnchanged(Vector files) {
        // Each local file is mapped into the remote current directory by its path below localDir,
        // with backslashes turned into /; e.g. local root C:\data, file C:\data\sub\a.txt and
        // remote /up give /up/sub/a.txt. Files whose remote size differs stay in the list,
        // including files the server lacks, which report -1.
        String remotePath = getCurrentDir(false);

        for ( int c = 0; c < files.size(); c++ ) {
            String filename = files.elementAt(c).toString();
            String localSub = filename.substring(
                    getLocalPath().length(),
                    filename.length());

            if ( getFileSeparator().compareTo("\\") == 0 ) {
                localSub = localSub.replace(getFileSeparator().charAt(0), '/');
            }

            if ( !remotePath.endsWith(getPathSeparator()) ) {
                remotePath = remotePath + getPathSeparator();
            }

            if ( localSub.startsWith(getPathSeparator()) ) {
                localSub = localSub.substring(1, localSub.length());
            }

            String remoteLoc = remotePath + localSub;

            if ( getRemoteFileSize(remoteLoc) != getLocalFileSize(filename) ) {
                continue;
            }

            boolean localNewer = false;

            // With compareDates, a local file changed after the remote time minus resumeWindow
            // minutes counts as newer and stays. e.g. with resumeWindow 2 and remote 10:00, a
            // local 09:59 stays and a local 09:57 is dropped.
            if ( compareDates ) {
                long ageDiff = 60000 * resumeWindow;
                Date remoteDate = getRemoteModified(remoteLoc);

                Date threshold = new Date(remoteDate.getTime() - ageDiff);

                if ( getLocalModified(filename).after(threshold) ) {
                    localNewer = true;
                }
            }

            if ( !localNewer ) {
                // The index steps back so the element that moved into this slot is checked next.
                files.removeElementAt(c);
                c--;
            }

        }

        return files;
    }

    long getLocalFileSize(String filename) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // The name a: and missing files both count as 0 bytes; the a: test comes before any file
        // access.
        if ( filename.equalsIgnoreCase("a:") ) {
            return 0;
        }

        if ( !new File(filename).exists() ) {
            return 0;
        }

        return new File(filename).length();
    }

    /**
     * MVS always reports 0. Otherwise the size comes from sizeCache, listing the parent directory
     * first if needed, and -1 means unknown or missing. The parent is cut at the last /, whatever
     * the remote separator is.
     */
    long getRemoteFileSize(String filename) {

        if ( serverType == SERVER_MVS ) {
            return 0;
        }

        if ( sizeCache.containsKey(filename) ) {
            return ((Long)sizeCache.get(filename)).longValue();
        }

        String basePath = filename.substring(0, filename.lastIndexOf("/"));

        // isKnownDir may already list the parent through isKnownPath.
        if ( !isKnownDir(basePath) ) {
            return -1;
        }

        if ( !listingCache.containsKey(basePath)
                || !sizeCache.containsKey(filename) ) {
            String savePath = getCurrentDir(false);

            // The remote current directory moves to the parent and back again, so refreshListing
            // can parse the parent into the caches.
            if ( changeDirectory(basePath) ) {
                refreshListing();
                changeDirectory(savePath);
            }

        }

        if ( sizeCache.containsKey(filename) ) {
            return ((Long)sizeCache.get(filename)).longValue();
        } else {
            return -1;
        }

    }

    Date getLocalModified(String filename) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // A bare drive such as C:, or a missing file, gets the current time, so date comparisons
        // treat it as new.
        if ( isWindowsPath() && filename.endsWith(":")
                && filename.length() == 2 ) {
            return new Date();
        }

        if ( !new File(filename).exists() ) {
            return new Date();
        }

        return new Date(new File(filename).lastModified());

    }

    /**
     * Collects the paths under parent with collectFiles, so folders are counted too unless
     * flatMode is on. The byte sum is stored in sizeTotals along the way.
     */
    public int getFileCount(String parent, ToggleModel observer) {

        if ( countCache.containsKey(parent) ) {
            return ((Integer)countCache.get(parent)).intValue();
        }

        Vector vx = null;
        long total = 0;

        try {
            vx = collectFiles(parent, observer);
        } catch (Exception x) {
            vx = new Vector();
        }

        for ( int c = 0; c < vx.size(); c++ ) {
            File entry = new File(vx.elementAt(c).toString());
            total += entry.length();
        }

        // The size total and the count are stored only when the scan was not cancelled, so a
        // partial sum or count is never cached.
        if ( !sizeTotals.containsKey(parent) && (observer == null || !observer.isCancelled()) ) {
            sizeTotals.put(parent, new Long(total));
        }

        if ( observer == null || !observer.isCancelled() ) {
            countCache.put(parent, new Integer(vx.size()));
        }

        return vx.size();
    }

    /**
     * Uses the uncancellable listPath and caches both the byte sum and the count. Once cached, the
     * sum is returned without reading the disk again.
     */
    public long getTotalSize(String parent) {

        if ( sizeTotals.containsKey(parent) ) {
            return ((Long)sizeTotals.get(parent)).longValue();
        }

        Vector vx = null;
        long total = 0;

        try {
            vx = listPath(parent);
        } catch (Exception x) {
            vx = new Vector();
        }

        for ( int c = 0; c < vx.size(); c++ ) {
            File entry = new File(vx.elementAt(c).toString());
            total += entry.length();
        }

        if ( !countCache.containsKey(parent) ) {
            countCache.put(parent, new Integer(vx.size()));
        }

        sizeTotals.put(parent, new Long(total));

        return total;

    }

    public Vector listFiles(Vector entries) {
        // Gathers the files under each entry with recursive false, so files in subfolders are
        // included and folder paths are not. An entry that throws is shown and skipped.
        Vector files = new Vector();
        for ( int c = 0; c < entries.size(); c++ ) {

            try {
                files = appendAll(files,
                        collectFiles((String)entries.elementAt(c), null, false));
            } catch (Exception x) {
                eventListener.display(x);
            }

        }

        return files;
    }

    public long getTotalSize(Vector entries) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        long totalSize = 0;

        for ( int c = 0; c < entries.size(); c++ ) {
            totalSize += getTotalSize(entries.elementAt(c).toString());
        }

        return totalSize;
    }

    public long getRemoteTotalSize(Vector entries) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        long totalSize = 0;

        // Each remote size comes from the caches, so summing may list several parent directories.
        // An entry whose size is unknown adds -1.
        for ( int c = 0; c < entries.size(); c++ ) {
            totalSize += getRemoteFileSize(entries.elementAt(c).toString());
        }

        return totalSize;
    }

    public int countFiles(Vector entries) {
        return countFilesUpTo(entries, null, Integer.MAX_VALUE);
    }

    public int countFilesUpTo(Vector entries, ToggleModel observer,
                              int theLimit) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        int totalFiles = 0;

        // The limit is checked before each entry, so the total can pass it by the last entry's
        // count; e.g. limit 10 with counts 8 and 5 returns 13 and stops there.
        for (int c = 0; c < entries.size() && totalFiles <= theLimit; c++) {
            totalFiles += getFileCount(entries.elementAt(c).toString(), observer);
        }

        return totalFiles;
    }

    Date getRemoteModified(String filename) {

        // Same lookup as getRemoteFileSize, with no MVS case. An unknown parent or entry gives
        // null.
        if ( dateCache.containsKey(filename) ) {
            return (Date)dateCache.get(filename);
        }

        String basePath = filename.substring(0, filename.lastIndexOf("/"));

        if ( !isKnownDir(basePath) ) {
            return null;
        }

        if ( !listingCache.containsKey(basePath) ) {
            String savePath = getCurrentDir(false);

            if ( changeDirectory(basePath) ) {
                refreshListing();
                changeDirectory(savePath);
            }

        }

        if ( dateCache.containsKey(filename) ) {
            return (Date)dateCache.get(filename);
        }

        return null;
    }

    /**
     * Lists the current remote directory, fills the caches and returns display rows, or null. MVS,
     * OS/400 and Tandem servers use the raw directory-info rows from buildListing; other types go
     * through buildFileEntries and parseListing.
     */
    public Vector refreshListing() {
        Vector files = null;

        try {

            if ( serverType != SERVER_MVS && serverType != SERVER_OS400
                    && serverType != SERVER_TANDEM ) {
                files = buildFileEntries();
            } else {
                files = buildListing();
            }

            eventListener.display(connection.getLastReply());

            // An empty listing on a direct connection is retried once after flipping the passive
            // flag on the connection.
            if ( files == null && protocol == MODE_DIRECT ) {
                setPassiveMode(!isPassiveMode());

                connection.setPassiveMode(isPassiveMode());

                if ( serverType != SERVER_MVS && serverType != SERVER_OS400
                        && serverType != SERVER_TANDEM ) {
                    files = buildFileEntries();
                } else {
                    files = buildListing();
                }

                eventListener.display(connection.getLastReply());
            }

            // If a direct connection still returns nothing, the host is outside the two private
            // address prefixes tested, and a forward host is set, the session reconnects in
            // forwarding mode and lists again.
            if ( files == null && protocol == MODE_DIRECT
                    && !hostName.startsWith("192.168.")
                    && !hostName.startsWith("10.0.") && getForwardHost() != null
                    && !getForwardHost().trim().equals("") ) {

                resetConnection();
                setProtocol(MODE_FORWARD);
                connect();

                files = refreshListing();
            }

            // A forwarding attempt that still returns nothing sets the protocol back to direct for
            // the next try.
            if ( files == null && protocol == MODE_FORWARD ) {
                setProtocol(MODE_DIRECT);
            }

            return files;
        } catch (Exception x) {
            return null;
        }

    }

    public Vector readDirInfo() {
        // Copies the directory-info stream into dirinfo.txt in the temp folder on a
        // TransferThread, waits with join, then reads the file back line by line. It returns null
        // on failure.
        Vector vx = new Vector();

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        if ( !ensureConnected() ) {
            return null;
        }

        BufferedInputStream in = null;

        try {
            connection.setAscii();
            in = connection.openDirInfoStream();
            eventListener.display(connection.getLastCommand() + "\n");
            eventListener.display(connection.getLastReply());

            String path = getTempDir() + getFileSeparator() + "dirinfo.txt";
            Thread restoration = new Thread(new TransferThread("", 0L, 0L, in,
                    new BufferedOutputStream(
                            new FileOutputStream(path))));
            restoration.start();
            restoration.join();

            eventListener.display(connection.getLastReply());

            BufferedReader dataIn = new BufferedReader(new FileReader(path));

            String entry;

            while ((entry = dataIn.readLine()) != null) {
                vx.addElement(entry);
            }

            dataIn.close();
            return vx;
        } catch (SocketException x) {

            // On a SocketException the stream is closed and the still-empty vector is returned; if
            // the close fails, or there is no stream, the result is null.
            try {
                in.close();
            } catch (Exception y) {
                return null;
            }

        } catch (Exception x) {
            return null;
        }

        return vx;
    }

    public Vector getListing() {
        return loadListing(getCurrentDir(false));
    }

    /** Get directory listing for specified path */
    public Vector loadListing(String path) {

        // Returns the cached lines for path when they exist. Otherwise it sends LIST, with -a when
        // showDotFiles is set, copies the data into a temp file on a TransferThread, reads it back
        // line by line, and caches the lines under path.
        Vector files = null;

        if ( !ensureConnected() ) {
            return null;
        }

        if ( !listingCache.containsKey(path) ) {

            if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
                PolicyEngine.assertPermission(PermissionID.NETIO);
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.PROPERTY);
                PolicyEngine.assertPermission(PermissionID.EXEC);
                PolicyEngine.assertPermission(PermissionID.UI);
            }

            files = new Vector();

            BufferedInputStream in = null;

            try {
                connection.setAscii();
                connection.setPassiveMode(isPassiveMode());

                if ( !showDotFiles ) {
                    in = connection.openListing();
                } else {
                    in = connection.openListing("-a");
                }

                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());

                // The file name joins the current time in milliseconds with a random fraction;
                // e.g. time 1234 and fraction 56.78 give 123456.78.tmp. Listings that overlap
                // therefore use separate files.
                String tempPath = getTempDir() + getFileSeparator()
                        + new Date().getTime() + "" + (Math.random() * 10000.0)
                        + ".tmp";

                Thread restoration = new Thread(new TransferThread("", 0L, 0L, in,
                        new BufferedOutputStream(
                                new FileOutputStream(tempPath))));
                restoration.start();
                restoration.join();

                // Direct and proxy clients read the reply that follows the data transfer before
                // the last reply is shown.
                if ( protocol == MODE_DIRECT || protocol == MODE_PROXY ) {
                    ((FtpClient)connection).readTransferReply();
                }

                eventListener.display(connection.getLastReply());

                BufferedReader dataIn = new BufferedReader(new FileReader(tempPath));

                String entry;

                while ((entry = dataIn.readLine()) != null) {
                    files.addElement(entry);

                    // remember the sub-directories of this listing
                    if ( entry.startsWith("d") ) {

                        // A directory line is read as permissions, then any tokens up to the month
                        // name, then day and time-or-year; the rest of the line, spaces included,
                        // is the name, which is added to knownDirs under path.
                        StringTokenizer tokens = new StringTokenizer(entry);
                        tokens.nextToken();

                        String token = tokens.nextToken();
                        while (monthNumber(token).compareTo("") == 0) {
                            token = tokens.nextToken();
                        }

                        tokens.nextToken();
                        tokens.nextToken();
                        String filename = tokens.nextToken("\n\r\f").trim();
                        String filepath = path + getPathSeparator()
                                + filename;

                        knownDirs.put(filepath, filepath);

                    }

                }

                dataIn.close();
                new File(tempPath).delete();

                // Proxy connections pause for half a second after each listing.
                if ( protocol == MODE_PROXY ) {
                    Thread.sleep(500);
                }

            } catch (SocketException x) {

                // When the socket drops, the stream is closed and, with autoReconnect set, the
                // listing is fetched again after reconnecting.
                if ( in != null ) {

                    try {
                        in.close();
                    } catch (IOException y) {
                    }

                }

                if ( autoReconnect && this.reconnect(getCurrentDir(false)) ) {
                    return getListing();
                }

                return null;
            } catch (Exception x) {

                if ( autoReconnect && this.reconnect(getCurrentDir(false)) ) {
                    return getListing();
                }

                return null;
            }

        } else {
            files = (Vector)listingCache.get(path);
        }

        // Every non-null result, cached or fresh, marks path as a known directory.
        if ( files != null ) {
            knownDirs.put(path, path);
            listingCache.put(path, files);
        }

        return files;
    }

    public Vector buildListing() {

        getCurrentDir(false);

        // Used for MVS, OS/400 and Tandem servers. Each directory-info line becomes a row with "-"
        // in the size and date columns, e.g. A.B.C gives A.B.C<-<-.
        Vector data = new Vector();
        Vector ls = readDirInfo();

        if ( ls == null ) {
            return null;
        }

        for ( int c = 0; c < ls.size(); c++ ) {
            data.addElement(ls.elementAt(c).toString() + LESS_THAN
                            + "-"
                            + LESS_THAN + "-");
        }

        return data;

    }

    public ListingModel getListingModel() {
        return parseListing(getCurrentDir(false));

    }

    public ListingModel parseListing(String directory) {
        // Turns the raw lines of the current listing into a ListingModel: directories first, then
        // links, then files, each group ordered by sortField and sortFieldAsc. Each entry's size
        // and date go into sizeCache and dateCache. Lines come in three shapes: Unix style with
        // seven or more tokens, OS/400, and DOS style.
        Vector listing = getListing();

        if ( listing == null ) {
            return null;
        }

        // Only the year is taken from this formatter, to complete Unix lines that show a time
        // instead of a year.
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy");
        SimpleDateFormat dateWith2003Parser = new SimpleDateFormat(
                "MMM dd, yyyy HH:mm",
                Locale.ENGLISH);
        Date today = new Date();

        ListingModel list = new ListingModel(directory);

        // listSize counts the directories inserted so far, and entryFiles counts directories plus
        // links. The model therefore holds directories in [0, listSize), then links up to
        // entryFiles, then files. entryDirs stays 0 as the start of the directory block.
        int listSize = 0;
        int entryDirs = listSize;
        int entryFiles = listSize;

        // listings starting with a digit (DOS style) are not parsed as Unix listings
        boolean numericListing = true;

        // An empty listing makes elementAt throw, which also leaves numericListing false.
        try {
            Integer.parseInt(((String)listing.elementAt(0)).substring(0, 1));
        } catch (Exception x) {
            numericListing = false;
        }

        for ( int c = 0; c < listing.size(); c++ ) {
            String entry = (String)listing.elementAt(c);
            StringTokenizer st = new StringTokenizer(entry);
            int tokenCount = st.countTokens();

            long size = 0;

            if ( tokenCount >= 7 && !numericListing ) {
                // Unix style listing: the size is the token before the month
                String sizeToken = st.nextToken();
                String month;

                // A line of seven or more tokens with no month name makes nextToken throw
                // NoSuchElementException. A size token that is not a number makes parseLong throw.
                // parseListing catches neither, so the whole parse fails.
                for ( month = st.nextToken(); monthNumber(month).compareTo("") == 0; month = st.nextToken() ) {
                    sizeToken = month;
                }

                size = Long.parseLong(sizeToken);
                String day = st.nextToken();
                String timeOrYear = st.nextToken();
                // nextToken with the new delimiters returns the rest of the line, so names
                // containing spaces survive; trim drops the leading blank.
                String filename = st.nextToken("\n\r\f").trim();
                String filepath = directory + getPathSeparator()
                        + filename;
                // A link's name part reads name -> target, so only its first token is used in the
                // cache key.
                if ( entry.charAt(0) == 'l' ) {

                    StringTokenizer filenameToken = new StringTokenizer(
                            filename);
                    String tempFilename = filenameToken.nextToken();
                    filepath = directory + getPathSeparator()
                            + tempFilename;
                }

                sizeCache.put(filepath, new Long(size));

                String currentYear = dateParser.format(today);

                // A time-or-year token without a colon is the year, and the time becomes 00:00; a
                // token with a colon assumes the current year. The day is padded to two digits,
                // e.g. 3 becomes 03, before parsing with MMM dd, yyyy HH:mm in English.
                if ( timeOrYear.indexOf(":") == -1 ) {
                    currentYear = timeOrYear;
                    timeOrYear = "00:00";
                }

                while ((day.length()) < 2) {
                    day = "0" + day;
                }

                Date finalDate = today;

                try {
                    finalDate = dateWith2003Parser.parse(month + " "
                            + day + ", "
                            + currentYear + " " + timeOrYear);

                } catch (Exception x) {
                    // A date that does not parse is shown to the view, and the entry keeps the
                    // current time.
                    eventListener.display(x);
                }

                dateCache.put(filepath, finalDate);

                if ( entry.charAt(0) == 'd' ) {

                    // . and .., and names that isVisibleName rejects, are left out of the model,
                    // though their size and date are already cached.
                    if ( filename.compareTo(".") != 0
                            && filename.compareTo("..") != 0
                            && isVisibleName(filename) ) {
                        int insertionPoint = 0;

                        if ( sortField == SORT_NAME || sortField == SORT_SIZE
                                || sortField == SORT_TYPE ) {

                            // For name, size and type order, only MODE_SECURE searches for the
                            // place by name. Other protocols keep the server's order ascending by
                            // appending at listSize, and reverse it descending by inserting at 0.
                            if ( protocol == MODE_SECURE ) {
                                for ( insertionPoint = entryDirs; insertionPoint < listSize; insertionPoint++ ) {

                                    String compareFile = list.get(insertionPoint).getName();

                                    // Stops at the first directory that is not below the new name
                                    // in the chosen direction, ignoring case, and inserts before
                                    // it.
                                    if ( (sortFieldAsc && compareFile
                                          .compareToIgnoreCase(filename) >= 0)
                                          || (!sortFieldAsc && compareFile
                                              .compareToIgnoreCase(filename) < 0) ) {
                                        break;
                                    }

                                }

                            } else {
                                insertionPoint = sortFieldAsc ? listSize : entryDirs;
                            }

                        } else if ( sortField == SORT_DATE ) {
                            try {

                                // Date order scans the directory block for the first entry that is
                                // not earlier (ascending) or is earlier (descending), and inserts
                                // before it.
                                for ( insertionPoint = entryDirs; insertionPoint < listSize; insertionPoint++ ) {
                                    Date compareDate = new Date(
                                            list.get(insertionPoint).getModified());

                                    if ( (sortFieldAsc && compareDate
                                          .compareTo(finalDate) >= 0)
                                          || (!sortFieldAsc && compareDate
                                              .compareTo(finalDate) < 0) ) {
                                        break;
                                    }

                                }

                            } catch (Exception x) {
                                eventListener.display(x);
                            }

                        }

                        RemoteFile remoteFile = new RemoteFile(filename, size,
                                finalDate.getTime(),
                                RemoteFile.TYPE_DIRECTORY);

                        remoteFile.setPath(list.getDirectory() + list.getSeparator()
                                + filename);

                        list.insert(remoteFile, insertionPoint);
                        listSize++;
                        // entryFiles moves along with each directory so links and files stay
                        // behind the directory block.
                        entryFiles++;

                    }

                } else if ( entry.charAt(0) == 'l' ) {

                    StringTokenizer filenameToken = new StringTokenizer(
                            filename);

                    filename = filenameToken.nextToken();

                    if ( isVisibleName(filename) ) {
                        RemoteFile remoteFile = new RemoteFile(filename, size,
                                finalDate.getTime(), RemoteFile.TYPE_LINK);

                        remoteFile.setPath(list.getDirectory() + list.getSeparator()
                                + filename);

                        // Links go in listing order right after the earlier links, with no
                        // sorting.
                        list.insert(remoteFile, entryFiles++);
                    }

                } else {
                    // A plain file needs a visible name, or on Apple JVMs any dot name, and an
                    // allowed extension. The Unix total line is skipped.
                    if ( !entry.startsWith("total")
                            && (isVisibleName(filename) || (isMacJvm() && filename.startsWith(".")))
                            && (fileFilters.size() == 0
                                || fileFilters.contains(getExtension(filename))
                                || fileFilters.contains("*")) ) {
                        int firstFile = entryFiles;
                        int insertionPoint = 0;

                        if ( sortField == SORT_NAME ) {

                            if ( protocol == MODE_SECURE ) {
                                for ( insertionPoint = firstFile; insertionPoint < list
                                        .size(); insertionPoint++ ) {

                                    String compareFile = list.get(insertionPoint).getName();

                                    if ( (sortFieldAsc && compareFile
                                          .compareToIgnoreCase(filename) >= 0)
                                          || (!sortFieldAsc && compareFile
                                              .compareToIgnoreCase(filename) < 0) ) {
                                        break;
                                    }

                                }

                            } else {
                                // Name order without MODE_SECURE appends when ascending and
                                // inserts at the front of the file block when descending, relying
                                // on the server's order.
                                insertionPoint = sortFieldAsc ? list.size() : firstFile;
                            }

                        } else if ( sortField == SORT_DATE ) {
                            for ( insertionPoint = firstFile; insertionPoint < list
                                    .size(); insertionPoint++ ) {
                                Date compareDate = new Date(
                                        list.get(insertionPoint).getModified());

                                if ( (sortFieldAsc && compareDate
                                      .compareTo(finalDate) >= 0)
                                      || (!sortFieldAsc && compareDate
                                          .compareTo(finalDate) < 0) ) {
                                    break;
                                }

                            }

                        } else if ( sortField == SORT_SIZE ) {
                            // Size order inserts before the first file that is not smaller
                            // (ascending) or is smaller (descending); e.g. ascending, sizes 10 and
                            // 30 followed by 20 give 10, 20, 30.
                            for ( insertionPoint = firstFile; insertionPoint < list
                                    .size(); insertionPoint++ ) {
                                long compareSize = list.get(insertionPoint).getLength();

                                if ( (sortFieldAsc && compareSize >= size)
                                        || (!sortFieldAsc && compareSize < size) ) {
                                    break;
                                }

                            }

                        } else if ( sortField == SORT_TYPE ) {
                            // Type order compares getExtension results ignoring case, so a name
                            // without a dot is compared by the whole name.
                            for ( insertionPoint = firstFile; insertionPoint < list
                                    .size(); insertionPoint++ ) {

                                String compareExtension = getExtension(list.get(insertionPoint).getName());

                                String extension = getExtension(filename);

                                if ( (sortFieldAsc && compareExtension
                                      .compareToIgnoreCase(extension) >= 0)
                                      || (!sortFieldAsc && compareExtension
                                          .compareToIgnoreCase(extension) < 0) ) {
                                    break;
                                }

                            }

                        }

                        RemoteFile remoteFile = new RemoteFile(filename, size,
                                finalDate.getTime(), RemoteFile.TYPE_FILE);

                        remoteFile.setPath(list.getDirectory() + list.getSeparator()
                                + filename);

                        list.insert(remoteFile, insertionPoint);
                    }

                }

            } else if ( serverType == SERVER_OS400 ) {

                // OS/400 listing
                st.nextToken();
                // The second token is the length, with *MEM read as 0, and the last token is the
                // name; only that bare name keys sizeCache. No date is read, so each entry carries
                // the current time.
                String lengthToken = st.nextToken();

                if ( lengthToken.equals("*MEM") ) {
                    lengthToken = "0";
                }

                size = Long.parseLong(lengthToken);
                String filename = st.nextToken();

                while (st.hasMoreTokens()) {
                    filename = st.nextToken();
                }

                sizeCache.put(filename, new Long(size));

                if ( isVisibleName(filename) ) {
                    list.add(new RemoteFile(filename, size, new Date()
                            .getTime(), RemoteFile.TYPE_FILE));
                }

            } else {

                // DOS style listing
                if ( tokenCount > 3 ) {
                    // A DOS line is read as date, time, then size or <DIR>, then the name with its
                    // spaces kept. <DIR> fails to parse as a number, so the size becomes 0. The
                    // pattern MM-dd-yy hh:mmaa takes times such as 10:30AM.
                    String date = st.nextToken();
                    String time = st.nextToken();

                    Date finalDate = new Date();

                    try {
                        finalDate = new SimpleDateFormat("MM-dd-yy hh:mmaa")
                                .parse(date + " " + time);

                    } catch (Exception x) {
                        eventListener.display(x);
                    }

                    String sizeS = st.nextToken();
                    String filename = st.nextToken("\n\r\f").trim();

                    try {
                        size = Long.parseLong(sizeS);
                    } catch (Exception x) {
                        size = 0;
                    }

                    String filepath = directory + getPathSeparator()
                            + filename;

                    sizeCache.put(filepath, new Long(size));
                    dateCache.put(filepath, finalDate);

                    // Directories are recognised by <DIR> anywhere on the line and placed like
                    // Unix directories, without the MODE_SECURE name search or type order.
                    if ( ((String)listing.elementAt(c)).indexOf("<DIR>") != -1 ) {

                        if ( filename.compareTo(".") != 0
                                && filename.compareTo("..") != 0
                                && isVisibleName(filename) ) {
                            int insertionPoint = 0;

                            if ( sortField == SORT_NAME || sortField == SORT_SIZE ) {

                                insertionPoint = sortFieldAsc ? listSize : entryDirs;

                            } else if ( sortField == SORT_DATE ) {
                                try {
                                    for ( insertionPoint = entryDirs; insertionPoint < listSize; insertionPoint++ ) {
                                        Date compareDate = new Date(
                                                list.get(insertionPoint).getModified());

                                        if ( (sortFieldAsc && compareDate
                                              .compareTo(finalDate) >= 0)
                                              || (!sortFieldAsc && compareDate
                                                  .compareTo(finalDate) < 0) ) {
                                            break;
                                        }

                                    }

                                } catch (Exception x) {
                                    eventListener.display(x);
                                }

                            }

                            RemoteFile remoteFile = new RemoteFile(filename, size,
                                    finalDate.getTime(),
                                    RemoteFile.TYPE_DIRECTORY);

                            list.insert(remoteFile, insertionPoint);
                            listSize++;
                            entryFiles++;

                        }

                    } else if ( isVisibleName(filename)
                            && (fileFilters.size() == 0
                                || fileFilters.contains(getExtension(filename))
                                || fileFilters.contains("*")) ) {
                        // firstFile is the directory count, which here is also the end of the
                        // directory block, since DOS lines produce no links.
                        int firstFile = listSize;
                        int insertionPoint = 0;

                        if ( sortField == SORT_NAME ) {
                            insertionPoint = sortFieldAsc ? list.size()
                                    : firstFile;

                        } else if ( sortField == SORT_DATE ) {
                            for ( insertionPoint = firstFile; insertionPoint < list
                                    .size(); insertionPoint++ ) {
                                Date compareDate = new Date(
                                        list.get(insertionPoint).getModified());

                                if ( (sortFieldAsc && compareDate.compareTo(finalDate) >= 0)
                                        || (!sortFieldAsc && compareDate.
                                            compareTo(finalDate) < 0) ) {
                                    break;
                                }

                            }

                        } else if ( sortField == SORT_SIZE ) {
                            for ( insertionPoint = firstFile; insertionPoint < list
                                    .size(); insertionPoint++ ) {
                                long compareSize = list.get(insertionPoint).getLength();

                                if ( (sortFieldAsc && compareSize >= size)
                                        || (!sortFieldAsc && compareSize < size) ) {
                                    break;
                                }

                            }

                        }

                        RemoteFile remoteFile = new RemoteFile(filename, size,
                                finalDate.getTime(), RemoteFile.TYPE_FILE);

                        list.insert(remoteFile, insertionPoint);
                    }

                }

            }

        }

        return list;
    }

    public Vector buildFileEntries() {
        // Turns the parsed model into display rows of the form name<size<date. First comes one row
        // for each level of the current remote path, each indented by one more |, then the entries
        // at the next depth. e.g. /home/u gives ?/<0<-, ???|/home/<0<- and ???||/home/u/<0<-, and
        // the entries then start with |||. OS/400 gets no path rows.
        Vector data = new Vector();

        ListingModel list = getListingModel();

        if ( list == null ) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy HH:mm");

        String depth = "";

        String basePath = getCurrentDir(false);

        if ( serverType != SERVER_OS400 ) {
            StringTokenizer st = new StringTokenizer(basePath, getPathSeparator());
            String progress = getPathSeparator();

            data.addElement(QUESTION_MARK + progress + LESS_THAN
                            + 0 + LESS_THAN
                            + "-");

            depth = depth + PIPE;

            while (st.hasMoreTokens()) {
                String caption = st.nextToken();
                progress += caption + getPathSeparator();
                data.addElement("???" + depth + progress + LESS_THAN
                                + 0 + LESS_THAN
                                + "-");

                depth = depth + PIPE;
            }

        }

        RemoteFile file;

        for ( int c = 0; c < list.size(); c++ ) {
            file = list.get(c);

            // Directory names end with the separator and link names with *, so a row alone shows
            // the entry's type. Dates are formatted MM-dd-yy HH:mm.
            if ( file.isDirectory() ) {
                data.addElement(depth + file.getName()
                        + getPathSeparator() + LESS_THAN
                        + (isHumanSizes()
                           ? TextFormat.formatKilobytes(file.getLength())
                           : ("" + file.getLength()))
                        + LESS_THAN
                        + sdf.format(new Date(file.getModified())));

            } else if ( file.isLink() ) {
                data.addElement(depth + file.getName()
                        + "*" + LESS_THAN
                        + (isHumanSizes()
                           ? TextFormat.formatKilobytes(file.getLength())
                           : ("" + file.getLength()))
                        + LESS_THAN
                        + sdf.format(new Date(file.getModified())));

            } else if ( file.isFile() ) {
                data.addElement(depth + file.getName() + LESS_THAN
                        + (isHumanSizes()
                           ? TextFormat.formatKilobytes(file.getLength())
                           : ("" + file.getLength()))
                        + LESS_THAN
                        + sdf.format(new Date(file.getModified())));

            }

        }

        return data;

    }

    /** Get local start directory: 0 desktop, 1 home, 2 root, 3 my documents, 4 nethood */

    public String getStartDir(int startIndex) {

        // Index 2 gives the platform root, as does any index other than 0 on a Netscape JVM. On
        // other JVMs, index 3 gives My Documents, index 4 gives NetHood, and other indexes give
        // the empty string.
        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        String caption = "";

        if ( startIndex == 0 ) {

            // Both Windows branches use getDesktopPath. Apple JVMs ask MRJFileUtils, and plain
            // Unix takes user.home.
            if ( isWindowsPath() && isWindowsNt() ) {
                caption = getDesktopPath();
            } else if ( isWindowsPath() ) {
                caption = getDesktopPath();
            } else if ( isMacJvm() ) {
                caption = getSpecialFolder(2);
            } else if ( isPlainUnix() ) {
                caption = System.getProperty("user.home");
            }

        } else if ( startIndex == 1 && !isNetscapeJvm() ) {

            if ( isWindowsNt() ) {
                caption = getUserDirPath();
            } else {
                caption = System.getProperty("user.home");
            }

        } else if ( startIndex != 2 && !isNetscapeJvm() ) {

            if ( startIndex == 3 ) {
                caption = getMyDocumentsPath();
            } else if ( startIndex == 4 ) {
                caption = getNetHoodPath();
            }

        } else if ( isWindowsPath() ) {
            caption = "\\";
        } else if ( isMacJvm() || isPlainUnix() ) {
            caption = "/";
        }

        return caption;
    }

    public boolean changeToStartDir(int startDir) {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        return changeLocalDir(getStartDir(startDir));

    }

    public boolean changeToDrive(String driveLetter) {

        // Turns a drive name into a path for the platform. Apple JVMs where isUnixLikeRoot holds
        // use /name. On Mac OS X, Mac_OS_X and Macintosh HD map to /, Network maps to /Network
        // from 10.3 on, and any other name to /Volumes/name. Elsewhere the name itself is the
        // path, e.g. C:\.
        if ( isUnixLikeRoot() ) {
            return changeLocalDir("/" + driveLetter);
        } else if ( isMacOs() ) {
            if ( driveLetter.equals("Mac_OS_X")
                    || driveLetter.equals("Macintosh HD") ) {
                return changeLocalDir("/");
            } else if ( isMacOsXAtLeast103()
                    && driveLetter.equals("Network") ) {
                return changeLocalDir("/Network");
            }

            return changeLocalDir("/Volumes/" + driveLetter);
        } else {
            return changeLocalDir(driveLetter);
        }
    }

    public boolean changeLocalDir(String path) {

        // Moves localDir to path after normalising it. When the target is not a visible directory
        // it returns false and changes nothing.
        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        if ( path.trim().equals("..") ) {
            goUpLocal();
            return true;
        }

        if ( path.trim().equals(".") ) {
            return true;
        }

        // A NetHood entry is a folder holding target.lnk, so ShortcutResolver resolves that
        // shortcut and its target is entered instead. The NetHood folder itself is entered as is.
        if ( path.toLowerCase().indexOf("nethood") != -1
                && !path.toLowerCase().endsWith("nethood") ) {

            path = ShortcutResolver.resolveShortcutTarget(path + "\\target.lnk");
        }

        // UNC paths start with two backslashes and are exempt from the drive and visibility rules
        // below.
        boolean isUnc = path.startsWith("\\\\");

        // Relative paths are appended to the current local path, e.g. docs in C:\data becomes
        // C:\data\docs. On Windows a path is relative when it has no colon, is not UNC and is not
        // the drive-list root.
        if ( (isWindowsPath() && !isUnc && path.indexOf(":") == -1 && !path
                .equals("\\"))
                || (!isWindowsPath() && !path.startsWith(getFileSeparator())) ) {
            String currentPath = getLocalPath();

            if ( !currentPath.endsWith(getFileSeparator()) ) {
                currentPath += getFileSeparator();
            }

            path = currentPath + path;
        }

        if ( path.indexOf(getFileSeparator()) == -1 ) {
            return false;
        }

        // A leading backslash is removed from Windows paths other than \ itself, e.g. \C:\data
        // becomes C:\data.
        if ( isWindowsPath() && !isUnc && path.startsWith("\\")
                && path.length() != 1 ) {
            path = path.substring(1, path.length());
        }

        // A trailing separator is cut and one is put back if none remains, so C:\ and C: both end
        // as C:\.
        if ( path.endsWith(getFileSeparator()) ) {
            path = path.substring(0, path.length() - 1);
        }

        if ( path.lastIndexOf(getFileSeparator()) == -1 ) {
            path = path + getFileSeparator();
        }

        File nextDir = new File(path);
        String label = nextDir.getName();

        // Roots have an empty File name, so the whole path is tested for visibility instead.
        if ( label.length() == 0 ) {
            label = path;
        }

        if ( !nextDir.isDirectory()
                || (!isVisibleName(label) && !isUnc) ) {
            return false;
        }

        String nextParentDirPath = path.substring(0, path
                .lastIndexOf(getFileSeparator()));

        if ( isWindowsPath() && nextParentDirPath.startsWith("\\")
                && nextParentDirPath.length() != 1 ) {
            nextParentDirPath = nextParentDirPath.substring(1,
                    nextParentDirPath.length());
        }

        if ( nextParentDirPath.lastIndexOf(getFileSeparator()) == -1 ) {
            nextParentDirPath = nextParentDirPath
                    + getFileSeparator();
        }

        localDir = nextDir;

        if ( isWindowsPath()
                && localDir.toString().length() == 3 ) {
            localParentDir = new File("\\");
        } else {
            localParentDir = new File(nextParentDirPath);
        }

        sortColumn = 0;
        sortColumnAsc = true;

        return true;
    }

    public boolean chmod(String filenames, String permissions) {
        // Sent as SITE chmod followed by the permissions and file names through executeCommand, so
        // a failure opens an error dialog.
        return executeCommand("chmod " + permissions + " " + filenames);
    }

    public void createRemoteFile(String filename) {

        // Sends filename itself as a raw command line and shows the reply. On failure only the
        // last reply line is tested; outside MODE_SECURE, a failure other than 5xx reconnects or
        // aborts the session.
        if ( ensureConnected() ) {

            try {
                busy = true;
                connection.sendRawCommand(filename);
                String reply = connection.getLastReply();
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(reply);
                busy = false;
            } catch (Exception x) {
                String reply = connection.getLastReply();
                eventListener.display(connection.getLastCommand() + "\n");

                StringTokenizer sp = new StringTokenizer(reply, "\n");
                while (sp.hasMoreTokens()) {
                    reply = sp.nextToken();
                }

                eventListener.display(reply + "\n");
                if ( !reply.startsWith("5") && protocol != MODE_SECURE ) {

                    if ( !(autoReconnect && this.reconnect(getCurrentDir(false))) ) {
                        fireErrorEvent();
                        aborted = true;
                    }

                }

                busy = false;
            }

        }

    }

    public boolean executeCommand(String command) {
        return execute(command, true);

    }

    public boolean execute(String command, boolean displayError) {

        // Sends command as a SITE command and returns true only on success. On failure the last
        // reply line is shown, along with a dialog of the text after its code when displayError is
        // set. Outside MODE_SECURE, a failure other than 5xx reconnects or aborts as in
        // changeDirectory.
        if ( ensureConnected() ) {

            try {
                busy = true;
                connection.sendSiteCommand(command);
                String reply = connection.getLastReply();
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(reply);

                busy = false;
                return true;
            } catch (Exception x) {
                String reply = connection.getLastReply();
                eventListener.display(connection.getLastCommand() + "\n");

                StringTokenizer sp = new StringTokenizer(reply, "\n");
                while (sp.hasMoreTokens()) {
                    reply = sp.nextToken();
                }

                eventListener.display(reply + "\n");

                if ( displayError ) {
                    eventListener.showMessageDialog(eventListener.getProperties()
                            .getProperty("DIALOG.ERROR.TITLE"),
                            reply.substring(4, reply.length())
                            .trim());

                }

                if ( !reply.startsWith("5") && protocol != MODE_SECURE ) {

                    if ( !(autoReconnect && this.reconnect(getCurrentDir(false))) ) {
                        fireErrorEvent();
                        aborted = true;
                    }

                }

                busy = false;
                return false;
            }

        } else {
            return false;
        }

    }

    public boolean setRemoteModified(String filename, Date date) {
        // The time is written as fourteen digits, year through seconds in local time, before the
        // file name, and the command is sent raw. Failures are handled as in execute, without the
        // dialog.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String command = "MDTM " + sdf.format(date) + " " + filename;

        if ( ensureConnected() ) {

            try {
                busy = true;
                connection.sendRawCommand(command);
                String reply = connection.getLastReply();
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(reply);
                busy = false;
                return true;
            } catch (Exception x) {
                String reply = connection.getLastReply();
                eventListener.display(connection.getLastCommand() + "\n");

                StringTokenizer sp = new StringTokenizer(reply, "\n");
                while (sp.hasMoreTokens()) {
                    reply = sp.nextToken();
                }

                eventListener.display(reply + "\n");
                if ( !reply.startsWith("5") && protocol != MODE_SECURE ) {

                    if ( !(autoReconnect && this.reconnect(getCurrentDir(false))) ) {
                        fireErrorEvent();
                        aborted = true;
                    }

                }

                busy = false;
                return false;
            }

        } else {
            return false;
        }

    }

    /** List a directory by running "dir /b" through a batch file */

    public String[] listDirWindows(String dir) {
        Vector v = new Vector();

        try {
            // The batch file and its output use fixed names at the root of C:, and both names are
            // filtered out of the result so they do not appear when C:\ itself is listed.
            String path = "C:\\LISTUFTP.BAT";

            String listPath = "C:\\LISTUFTP.TXT";
            FilterOutputStream out2 = new BufferedOutputStream(new FileOutputStream(path));
            out2.write(("dir " + quoteBatchArgument(dir) + " /b > " + listPath).getBytes());
            out2.close();

            // waitFor blocks until the batch file ends, so the output file is complete before it
            // is read.
            Runtime.getRuntime().exec(path).waitFor();

            BufferedReader reader = new BufferedReader(new FileReader(listPath));

            String line;
            while ((line = reader.readLine()) != null) {

                if ( !line.trim().equalsIgnoreCase("LISTUFTP.TXT")
                        && !line.trim().equalsIgnoreCase("LISTUFTP.BAT") ) {
                    v.addElement(line.trim());
                }

            }

            reader.close();

            new File(path).delete();
            new File(listPath).delete();

        } catch (Exception x) {
            // Any failure is shown, and the names read so far are returned.
            eventListener.display(x);
        }

        String listNames[] = new String[v.size()];
        v.copyInto(listNames);

        return listNames;
    }

    private static String quoteBatchArgument(String arg) throws IOException {
        // Wraps arg in double quotes and doubles each %, e.g. C:\100% done becomes "C:\100%%
        // done". A quote, carriage return or line feed inside arg is refused with an IOException.
        if ( arg.indexOf('"') != -1 || arg.indexOf('\r') != -1
                || arg.indexOf('\n') != -1 ) {
            throw new IOException("Invalid directory name: " + arg);
        }

        StringBuffer quoted = new StringBuffer("\"");
        for ( int c = 0; c < arg.length(); c++ ) {
            char ch = arg.charAt(c);
            if ( ch == '%' ) {
                quoted.append('%');
            }

            quoted.append(ch);
        }

        quoted.append('"');
        return quoted.toString();
    }

    public boolean isWindowsPath() {
        return !getFileSeparator().equals("/");
    }

    public boolean isWindowsNt() {
        return isWindowsPath()
                && System.getProperty("os.name").equals("Windows NT");
    }

    public boolean isMacJvm() {
        return isAppleVendor();
    }

    public boolean isUnixLikeRoot() {
        // True on an Apple JVM whose osName field does not contain OS X.
        return !isMacOs() && isMacJvm();
    }

    public boolean isMicrosoftJvm() {
        return System.getProperty("java.vendor").indexOf("Microsoft") != -1;
    }

    public boolean isNetscapeJvm() {
        return System.getProperty("java.vendor").indexOf("Netscape") != -1;
    }

    public boolean isBrowserJvm() {
        return isMicrosoftJvm() || isNetscapeJvm();
    }

    public boolean usesListRoots() {
        // java.version is compared as text, e.g. 1.4.2 passes and 1.4 itself does not.
        return (isSunJvm() || isMacOsXAtLeast102())
                && getJavaVersion().compareTo("1.4") > 0;
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public boolean isSunJvm() {
        return System.getProperty("java.vendor").indexOf("Sun") != -1;
    }

    public boolean isMacOs() {
        // Reads the osName field set through setOsName, not the os.name property.
        return isMacJvm() && getOsName().indexOf("OS X") != -1;
    }

    public boolean isMacOsXAtLeast102() {
        // os.version is compared as text against 10.2.0; the 10.3 test below works the same way.
        return isMacOs() && System.getProperty("os.version").compareTo("10.2.0") >= 0;
    }

    public boolean isMacOsXAtLeast103() {
        return isMacOs() && System.getProperty("os.version").compareTo("10.3.0") >= 0;
    }

    public boolean isAppleVendor() {
        return System.getProperty("java.vendor").indexOf("Apple") != -1;
    }

    public String getMrjVersion() {
        return System.getProperty("mrj.version");
    }

    public boolean isPlainUnix() {
        return !isMacJvm() && !isWindowsPath();
    }

    public Vector buildSortedEntries() {

        // Builds the local listing rows in this order: shortcut rows for the platform's special
        // folders, the root row, one row for each level of localDir, then the folders and files of
        // localDir in the chosen order. rootSize counts the rows above the folder block, so each
        // folder is inserted there while files are appended at the end.
        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy HH:mm");
        Vector data = new Vector();
        String[] files = null;

        int rootSize = 0;
        String depth = "";

        // Shortcut rows carry blank size and date columns.
        if ( (isWindowsPath() || isUnixLikeRoot()) && !isNetscapeJvm() ) {
            data.addElement("?DESKTOP< < ");
            rootSize++;
        }

        if ( isWindowsPath() && !isNetscapeJvm() ) {
            data.addElement("?MYDOCS< < ");
            rootSize++;
        }

        if ( isMacOs() ) {
            data.addElement("?HOME< < ");
            rootSize++;
        }

        if ( isWindowsPath() ) {
            data.addElement("?NETHOOD< < ");
            rootSize++;
        }

        if ( isMacJvm() || isWindowsPath() ) {
            data.addElement("?" + getFileSeparator() + LESS_THAN
                    + 0 + LESS_THAN
                    + "-");
        } else {
            data.addElement(getFileSeparator() + LESS_THAN
                    + 0 + LESS_THAN
                    + "-");
        }

        rootSize++;

        depth = depth + PIPE;

        // At the Windows drive list only drive rows are returned, e.g. C:\ becomes ??|\C:\<0<-.
        if ( isWindowsPath() && localDir.toString().equals("\\") ) {

            String[] drivesList = getRoots();
            for ( int c = 0; c < drivesList.length; c++ ) {
                drivesList[c] = "??" + depth + "\\" + drivesList[c]
                        .substring(0, drivesList[c].length() - 1)
                        + "\\" + LESS_THAN
                        + 0 + LESS_THAN
                        + "-";

                data.addElement(drivesList[c]);
            }

            return data;

        } else if ( isWindowsPath() && localDir.toString().length() == 3
                && getConnectionMode() == 0 ) {
            // A drive root in connection mode 0 is listed through the batch file in
            // listDirWindows.
            files = listDirWindows(localDir.toString());
        } else {
            files = localDir.list();

        }

        String localRoot = new File(getLocalPath()).getAbsolutePath();

        StringTokenizer st = new StringTokenizer(localRoot, getFileSeparator());

        String depthLocal = getFileSeparator();

        // add one entry for each directory on the path to the current local directory
        while (st.hasMoreTokens()) {
            String caption = st.nextToken();
            depthLocal = depthLocal + caption + getFileSeparator();

            if ( isWindowsPath() || isMacJvm() ) {

                if ( isWindowsPath() ) {
                    caption = caption + "\\";
                }

                boolean isRoot = false;

                String[] rootList = this.getRoots();

                // A level whose name equals a root name, ignoring case, gets ?? instead of ???,
                // e.g. the C:\ level on Windows.
                for ( int c = 0; c < rootList.length; c++ ) {
                    if ( caption.equalsIgnoreCase(rootList[c].toLowerCase()) ) {
                        isRoot = true;
                    }

                }

                if ( isRoot ) {
                    data.addElement("??" + depth + depthLocal + LESS_THAN
                                    + 0 + LESS_THAN
                                    + "-");
                } else {
                    data.addElement("???" + depth + depthLocal + LESS_THAN
                                    + 0 + LESS_THAN
                                    + "-");
                }

            } else {
                data.addElement("???" + depth + depthLocal + LESS_THAN
                                + 0 + LESS_THAN
                                + "-");
            }

            depth = depth + PIPE;
            rootSize++;
        }

        if ( files != null ) {

            // The result is used as the order of indexes into files. Size and date keys are
            // left-padded with spaces to 10 and 15 characters so text order matches number order;
            // e.g. 9 and 10 become "         9" and "        10", and the space sorts first.
            int[] sortOrder = Sorter.sortIndexes(files);

            if ( sortColumn == SORT_SIZE ) {

                String keys[] = new String[files.length];

                for ( int c = 0; c < files.length; c++ ) {
                    String path;
                    if ( localDir.toString().endsWith(fileSeparator) ) {
                        path = localDir.toString() + files[c];
                    } else {
                        path = localDir.toString() + fileSeparator + files[c];
                    }

                    keys[c] = new File(path).length() + "";

                    while (keys[c].length() < 10) {
                        keys[c] = " " + keys[c];
                    }

                }

                sortOrder = Sorter.sortIndexes(keys);

            } else if ( sortColumn == SORT_DATE ) {

                String keys[] = new String[files.length];

                for ( int c = 0; c < files.length; c++ ) {
                    String path;
                    if ( localDir.toString().endsWith(fileSeparator) ) {
                        path = localDir.toString() + files[c];
                    } else {
                        path = localDir.toString() + fileSeparator + files[c];
                    }

                    keys[c] = new File(path).lastModified() + "";

                    while (keys[c].length() < 15) {
                        keys[c] = " " + keys[c];
                    }

                }

                sortOrder = Sorter.sortIndexes(keys);

            } else if ( sortColumn == SORT_TYPE ) {

                String keys[] = new String[files.length];

                for ( int c = 0; c < files.length; c++ ) {
                    String path;
                    if ( localDir.toString().endsWith(fileSeparator) ) {
                        path = localDir.toString() + files[c];
                    } else {
                        path = localDir.toString() + fileSeparator + files[c];
                    }

                    // Type keys are the getExtension result right-aligned in 10 characters, so
                    // shorter extensions sort before longer ones, e.g. txt before html.
                    keys[c] = getExtension(path) + "";

                    while (keys[c].length() < 10) {
                        keys[c] = " " + keys[c];
                    }

                }

                sortOrder = Sorter.sortIndexes(keys);

            }

            // Descending order reverses the index array in place by swapping from both ends, e.g.
            // [2, 0, 1] becomes [1, 0, 2].
            if ( !sortColumnAsc ) {
                int left = sortOrder.length - 1;

                for ( int right = 0; right < left; left-- ) {
                    sortOrder[right] ^= sortOrder[left];
                    sortOrder[left] ^= sortOrder[right];
                    sortOrder[right] ^= sortOrder[left];
                    right++;
                }

            }

            // localParentDir is refreshed from localDir cut at its last separator.
            String parentPath = localDir.toString()
                    .substring(0, localDir.toString()
                            .lastIndexOf(getFileSeparator()));

            if ( parentPath.lastIndexOf(fileSeparator) == -1 ) {
                parentPath = parentPath + fileSeparator;
            }

            localParentDir = new File(parentPath);

            for ( int c = 0; c < files.length; c++ ) {

                File item;

                if ( localDir.toString().endsWith(fileSeparator) ) {
                    item = new File(localDir.toString() + files[sortOrder[c]]);
                } else {
                    item = new File(localDir.toString() + fileSeparator
                            + files[sortOrder[c]]);
                }

                // With showHidden off, isFilteredFile drops platform-hidden entries before the
                // name filters run.
                if ( !showHidden && isFilteredFile(item) ) {
                    continue;
                }

                if ( item.isDirectory() ) {

                    if ( isVisibleName(item.getName()) ) {
                        String path = item.getName()
                                + getFileSeparator();

                        String extras = "";
                        // Folders directly under /Volumes on Mac OS X, or directly under / when
                        // isUnixLikeRoot holds, are tagged ?? like roots.
                        if ( isMacOs() && localDir.toString().equals("/Volumes") ) {
                            extras = QUESTION_MARK + QUESTION_MARK;
                        } else if ( isUnixLikeRoot() && localDir.toString().equals("/") ) {
                            extras = QUESTION_MARK + QUESTION_MARK;
                        }

                        if ( isListWithoutSizes() ) {
                            // Folders are inserted at rootSize, below the header rows and the
                            // folders already placed, so they keep the sort order and stay above
                            // all files.
                            data.insertElementAt(extras + depth + path + ""
                                         + LESS_THAN
                                         + 0 + LESS_THAN
                                         + "-",
                                         rootSize);

                        } else {
                            data.insertElementAt(extras + depth + path + LESS_THAN
                                         + (isHumanSizes()
                                            ? TextFormat.formatKilobytes(item.length())
                                            : (item.length() + "")) + LESS_THAN
                                         + sdf.format(new Date(item.lastModified())),
                                         rootSize);

                        }

                        rootSize++;

                    }

                } else if ( isVisibleName(item.getName())
                        && (fileFilters.size() == 0
                            || fileFilters.contains(getExtension(item.getName()))
                            || fileFilters.contains("*")) ) {
                    if ( isListWithoutSizes() ) {
                        data.addElement(depth + item.getName() + LESS_THAN
                                        + 0 + LESS_THAN
                                        + "-");
                    } else {

                        data.addElement(depth + item.getName() + LESS_THAN
                                        + (isHumanSizes()
                                           ? TextFormat.formatKilobytes(item.length())
                                           : (item.length() + ""))
                                        + LESS_THAN
                                        + sdf.format(new Date(item.lastModified())));

                    }

                }

            }

            return data;
        }

        return data;

    }

    boolean isVisibleName(String fileName) {
        // Names of three characters or fewer skip the hidden test, so .. and C:\ are not hidden by
        // platform rules. The patterns then hide matching names, or with inclusiveFilter show only
        // matching names, so an inclusive filter with no patterns hides everything. e.g. *.bak
        // hides a.bak by default, and inclusive it shows only .bak names.
        if ( showHidden || fileName.length() <= 3
                || !isHiddenName(fileName) ) {

            Enumeration elements = filterPatterns.elements();
            boolean contains = false;
            while (elements.hasMoreElements()) {
                String batch = elements.nextElement().toString();

                if ( matchesWildcard(fileName, batch) ) {
                    contains = true;
                    break;
                }

            }

            return inclusiveFilter ? contains : !contains;

        } else {
            return false;
        }

    }

    public static void main(String args[]) {

        // Prints the result of one wildcard match; u* against unlimitedftp.cab prints true.
        System.out.println(matchesWildcard("unlimitedftp.cab", "u*"));
        
    }

    static boolean matchesWildcard(String inputString, String wildcard) {
        // Matches * as any run of characters, case-sensitively, with no other wildcard. An empty
        // or all-star pattern matches anything, a pattern without * needs equality, and a single
        // section is tested as prefix, suffix or substring. With two or more sections each must
        // appear in order: a*b*c matches axbyc because a is a prefix, b occurs in xbyc leaving yc,
        // and yc ends with c.
        boolean matchFound = false;

        StringTokenizer st = new StringTokenizer(wildcard, "*");
        int cc = st.countTokens();

        if ( cc == 0 ) {
            return true;
        } else if ( cc >= 2 ) {
            matchFound = true;

            String progress = "";

            boolean starts = wildcard.startsWith("*");
            boolean ends = wildcard.endsWith("*");

            progress = st.nextToken();

            // The first section must be a prefix unless the pattern starts with *; the recursive
            // call tests this as a one-section pattern.
            matchFound = matchFound
                    && matchesWildcard(inputString, (starts ? "*" : "") + progress + "*");

            // When a section is not found the scan ends, and the recursive call for that section
            // has already made matchFound false.
            if ( inputString.indexOf(progress) == -1 ) {
                return matchFound;
            }

            inputString = inputString
                    .substring(inputString.indexOf(progress) + progress.length());

            for ( int c = 1; c < cc - 1; c++ ) {
                progress = st.nextToken();

                matchFound = matchFound &&
                        matchesWildcard(inputString, "*" + progress + "*");

                if ( inputString.indexOf(progress) == -1 ) {
                    return matchFound;
                }

                inputString = inputString
                        .substring(inputString.indexOf(progress)
                        + progress.length());

            }

            progress = st.nextToken();

            // The last section must end the remaining text unless the pattern ends with *.
            matchFound = matchFound
                    && matchesWildcard(inputString, "*" + progress + (ends ? "*" : ""));

        } else if ( wildcard.startsWith("*") && wildcard.endsWith("*") ) {
            if ( inputString.indexOf(wildcard.substring(1,
                    wildcard.length() - 1))
                    != -1 ) {
                matchFound = true;
            }

        } else if ( wildcard.startsWith("*") ) {
            if ( inputString.endsWith(wildcard
                    .substring(1, wildcard.length())) ) {
                matchFound = true;
            }

        } else if ( wildcard.endsWith("*") ) {
            if ( inputString.startsWith(wildcard.substring(0,
                    wildcard.length() - 1)) ) {
                matchFound = true;
            }

        } else if ( wildcard.indexOf("*") == -1 ) {
            return inputString.equals(wildcard);
        }

        return matchFound;
    }

    public void setStartDirSetting(String x) {
        startDirSetting = x;
    }

    public void setCreateDirectoryOnStartup(String x) {
        createDirectoryOnStartup = x;
    }

    public String getStartDir() {
        return startDirSetting;
    }

    /** Two digit month number for a month abbreviation, or "" if none */

    String monthNumber(String month) {

        // Compares ignoring case, so MAR and Mar both give 03. Any other token, such as a time or
        // a size, gives the empty string, which the listing parsers use to find the month column.
        String[] monthArray = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
                               "Aug", "Sep", "Oct", "Nov", "Dec"};

        for ( int c = 0; c < monthArray.length; c++ ) {
            if ( monthArray[c].toLowerCase().compareTo(month.toLowerCase()) == 0 ) {
                String newNumber = "" + (c + 1);

                while (newNumber.length() < 2) {
                    newNumber = "0" + newNumber;
                }

                return newNumber;
            }

        }

        return "";
    }

    public long getResumeOffset(int method, String host, String user,
                                String remoteFile, String localFile) {
        // Resume entries are strings of the form method;host;user;remote;local;offset kept in
        // resume.dat. The first entry that starts with the five-field key wins, and the number
        // after its last ; is the offset, e.g. 0;h;u;x;y;4096 gives 4096. No entry, or any
        // failure, gives 0.
        long resumeOffset = 0;
        String resumeItem = method + ";" + host + ";" + user + ";"
                + remoteFile + ";" + localFile;

        Vector vx;

        try {
            vx = loadResumeEntries();

            for ( int c = 0; c < vx.size(); c++ ) {
                String filename = (String)vx.elementAt(c);
                if ( filename.startsWith(resumeItem) ) {
                    String offsetS = filename.substring(filename.lastIndexOf(";") + 1,
                            filename.length());

                    return Long.parseLong(offsetS);
                }

            }

            return resumeOffset;
        } catch (Exception x) {
            eventListener.display(x);
        }

        return resumeOffset;
    }

    public boolean hasResumeEntry(int method, String host, String user,
                                  String remoteFile, String localFile) {
        // Uses the same prefix match as getResumeOffset; a failure is shown and counts as no
        // entry.
        String resumeItem = method + ";" + host + ";" + user + ";"
                + remoteFile + ";" + localFile;

        Vector vx;

        try {
            vx = loadResumeEntries();

            for ( int c = 0; c < vx.size(); c++ ) {
                if ( ((String)vx.elementAt(c)).startsWith(resumeItem) ) {
                    return true;
                }

            }

            return false;
        } catch (Exception x) {
            eventListener.display(x);
            return false;
        }

    }

    public void removeResumeEntry(int method, String host, String user,
                                  String remoteFile, String localFile)
            throws Exception {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // Drops every entry that starts with the key and rewrites resume.dat with the rest as one
        // serialized Vector. Read failures leave an empty list; write failures are thrown to the
        // caller.
        String resumeItem = method + ";" + host + ";" + user + ";"
                + remoteFile + ";" + localFile;

        String fileName = getAppDataDir() + getFileSeparator()
                + "resume.dat";

        Vector vx = loadResumeEntries();

        for ( int c = 0; c < vx.size(); c++ ) {
            if ( ((String)vx.elementAt(c)).startsWith(resumeItem) ) {
                vx.removeElementAt(c);
                c--;
            }

        }

        ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(fileName));

        out.writeObject(vx);
        out.flush();
        out.close();
    }

    public boolean addResumeEntry(int method, String host, String user,
                                  String remoteFile, String localFile,
                                  long currentSize) {
        // The byte count becomes the sixth field. Older entries for the same key stay in the file,
        // and getResumeOffset reads the first one it finds.
        String resumeItem = method + ";" + host + ";" + user + ";"
                + remoteFile + ";" + localFile + ";" + currentSize;

        try {
            saveResumeEntry(resumeItem);
            return true;
        } catch (Exception x) {
            eventListener.display(x);
            return false;
        }

    }

    void saveResumeEntry(String resumeEntry) throws Exception {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // Loads the stored list, adds the entry, and writes the whole Vector back over the file.
        String fileName = getAppDataDir() + getFileSeparator()
                + "resume.dat";

        Vector vx = loadResumeEntries();

        vx.addElement(resumeEntry);

        ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(fileName));

        out.writeObject(vx);

        out.close();
    }

    Vector loadResumeEntries() {

        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        // Reads the serialized Vector from resume.dat. A missing or unreadable file gives an empty
        // Vector.
        Vector vx = null;
        String fileName = getAppDataDir() + getFileSeparator()
                + "resume.dat";

        try {
            ObjectInputStream in = new ObjectInputStream(
                    new FileInputStream(fileName));

            vx = (Vector)in.readObject();

            in.close();
        } catch (Exception x) {
            vx = new Vector();
        }

        return vx;
    }

    Vector getCachedListing(String key) {

        // Returns null for a directory that has not been listed.
        if ( listingCache.containsKey(key) ) {
            return ((Vector)listingCache.get(key));
        } else {
            return null;

        }

    }

    private String encodeMacBinary(String input) throws Exception {
        return input;

    }

    /** Replace all spaces with underscores */

    public String replaceSpaces(String str) {
        // e.g. my file.txt becomes my_file.txt.
        char[] buffer = str.toCharArray();
        for ( int c = 0; c < buffer.length; c++ ) {
            if ( buffer[c] == ' ' ) {
                buffer[c] = '_';
            }

        }

        return new String(buffer);
    }

    /** Replace accented characters */

    public String stripAccents(String str) {
        // Maps Latin-1 accented vowels and cedillas to their base letters. Quotes, apostrophes,
        // hyphens and commas become spaces, colons become underscores, and so do backslashes when
        // the local separator is not a backslash; e.g. Café-Été becomes Cafe Ete. Letters outside
        // these ranges, such as ñ, are kept.
        char[] buffer = str.toCharArray();
        for ( int c = 0; c < buffer.length; c++ ) {
            if ( buffer[c] >= '\u00e0' && buffer[c] <= '\u00e5' ) {
                buffer[c] = 'a';
            } else if ( buffer[c] >= '\u00e8' && buffer[c] <= '\u00eb' ) {
                buffer[c] = 'e';
            } else if ( buffer[c] >= '\u00c0' && buffer[c] <= '\u00c6' ) {
                buffer[c] = 'A';
            } else if ( buffer[c] >= '\u00c8' && buffer[c] <= '\u00cb' ) {
                buffer[c] = 'E';
            } else if ( buffer[c] == '\u00e7' ) {
                buffer[c] = 'c';
            } else if ( buffer[c] == '\u00c7' ) {
                buffer[c] = 'C';
            } else if ( buffer[c] >= '\u00d2' && buffer[c] <= '\u00d6' ) {
                buffer[c] = 'O';
            } else if ( buffer[c] >= '\u00f2' && buffer[c] <= '\u00f6' ) {
                buffer[c] = 'o';
            } else if ( buffer[c] >= '\u00cc' && buffer[c] <= '\u00cf' ) {
                buffer[c] = 'I';
            } else if ( buffer[c] >= '\u00ec' && buffer[c] <= '\u00ef' ) {
                buffer[c] = 'i';
            } else if ( buffer[c] >= '\u00d9' && buffer[c] <= '\u00dc' ) {
                buffer[c] = 'U';
            } else if ( buffer[c] >= '\u00f9' && buffer[c] <= '\u00fc' ) {
                buffer[c] = 'u';
            } else if ( buffer[c] == '\"' || buffer[c] == '\'' || buffer[c] == '-'
                    || buffer[c] == ',' ) {
                buffer[c] = ' ';
            } else if ( buffer[c] == ':' ) {
                buffer[c] = '_';
            } else if ( !isWindowsPath() && buffer[c] == '\\' ) {
                buffer[c] = '_';
            }

        }

        return new String(buffer);
    }

    public String getCurrentDir(boolean doPoll) {

        // With doPoll the directory is first read from the server. A failure reconnects and polls
        // again when autoReconnect allows; otherwise the session is marked aborted and null is
        // returned. A remoteDir equal to the separator is returned as the empty string, so callers
        // can append a separator and a name.
        if ( doPoll ) {

            try {
                fetchPwd();
            } catch (Exception x) {
                if ( autoReconnect && reconnect(getCurrentDir(false)) ) {
                    getCurrentDir(doPoll);
                } else {
                    eventListener.display(x);
                    busy = false;
                    fireErrorEvent();
                    aborted = true;
                    return null;
                }

            }

        }

        if ( remoteDir.equals(getPathSeparator()) ) {
            return "";
        } else {
            return remoteDir;
        }

    }

    public String getCurrentDirPath() {
        return getCurrentDir(true);
    }

    public void fetchPwd() throws Exception {
        // Takes the text between the first and last double quotes of the PWD reply, asking once
        // more if the first reply has no quote, then cuts one trailing / or \. e.g. 257 "/home/u/"
        // gives /home/u, and "/" gives the empty string. Nothing happens when the session is not
        // alive.
        if ( ensureConnected() ) {
            String reply = "";
            busy = true;
            connection.printWorkingDirectory();
            reply = connection.getLastReply();
            busy = false;

            if ( reply.indexOf("\"") == -1 ) {
                connection.printWorkingDirectory();
                reply = connection.getLastReply();
                busy = false;

            }

            remoteDir = reply.substring(reply.indexOf("\"") + 1, reply
                    .lastIndexOf("\""));

            if ( remoteDir.endsWith("/") || remoteDir.endsWith("\\") ) {
                remoteDir = remoteDir.substring(0,
                        remoteDir.length() - 1);
            }

            busy = false;
        }

    }

    TransferThread openUpload(String localName, String remoteName) throws IOException {

        // Prepares a TransferThread that reads localName and writes to remoteName on the server;
        // the caller starts it. Before opening the data stream it chooses the transfer type and,
        // when sendSizeFirst is set, announces the size. Forwarding connections pass the secure
        // channel and this session. Binary transfers on direct, secure and proxy connections retry
        // the data connection once, and ASCII transfers copy through a reader.
        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        File entry = new File(localName);
        // The total is the local file length, read before any stream is opened.
        long totalBytes = entry.length();

        String label = entry.getName();
        TransferThread thread;

        if ( getProtocol() != MODE_DIRECT
                && getProtocol() != MODE_SECURE
                && getProtocol() != MODE_PROXY ) {

            // mode 0 is ASCII, mode 2 picks ASCII by file extension
            if ( eventListener.getMode() != 0
                    && (eventListener.getMode() != 2
                    || !asciiExtensions.contains(getExtension(localName))) ) {
                connection.setBinary();
            } else {
                connection.setAscii();
            }

            if ( sendSizeFirst ) {
                connection.allocate(totalBytes);
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());
            }

            thread = new TransferThread(label, totalBytes, 0L,
                    new BufferedInputStream(new FileInputStream(localName)),
                    connection.openUploadStream(remoteName),
                    ((ForwardingConnection)connection).getSecureChannel(), isSecureForward());

            thread.setSession(this);

        } else if ( eventListener.getMode() != 0
                && (eventListener.getMode() != 2
                || !asciiExtensions.contains(getExtension(localName))) ) {

            if ( connection.setBinary() ) {
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());
            }

            if ( sendSizeFirst ) {
                connection.allocate(totalBytes);
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());
            }

            BufferedOutputStream out2 = null;

            try {
                out2 = connection.openUploadStream(remoteName);

                eventListener.display(connection.getLastReply());
                debugLog("Successfully opened data connection.");

            } catch (FtpException x) {
                throw x;

            } catch (Exception x) {

                debugLog("Exception trying to open Data connection: ");

                eventListener.display(x);

                debugLog("Switching between active/passive...");

                // The data connection is retried once with the passive flag flipped. If that also
                // fails, out2 stays null.
                eventListener.display(connection.getLastReply());

                setPassiveMode(!isPassiveMode());

                connection.setPassiveMode(isPassiveMode());

                try {
                    out2 = connection.openUploadStream(remoteName);

                    eventListener.display(connection.getLastReply());
                    debugLog("Successfully opened data connection on 2nd attempt.");

                } catch (Exception x2) {
                    eventListener.display(connection.getLastReply());
                    debugLog("Exception trying to open Data connection 2nd attempt: ");

                    eventListener.display(x2);

                    debugLog("Giving up on data connection for " + label);

                }

            }

            thread = new TransferThread(label, totalBytes, 0L,
                    new BufferedInputStream(new FileInputStream(localName)),
                    out2);

        } else {

            if ( connection.setAscii() ) {
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());
            }

            if ( sendSizeFirst ) {
                connection.allocate(totalBytes);
                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());
            }

            thread = new TransferThread(label, totalBytes, 0L,
                    new BufferedReader(new FileReader(localName)),
                    connection.openAsciiUploadStream(remoteName));
        }

        eventListener.display(connection.getLastCommand() + "\n");
        eventListener.display(connection.getLastReply());
        return thread;
    }

    /** Start upload scan */

    public void startUploadScan(Vector localEntries) {
        // Scans on a new thread and returns at once; the scan starts the transfer itself.
        new Thread(new UploadScan(this, localEntries)).start();
    }

    TransferThread openDownload(String localName, String name, long offset) throws IOException {

        // Resumes an upload: the local stream skips offset units and openAppendStream or
        // openAsciiAppendStream receives the rest under the remote name, e.g. offset 4096 of a
        // 10000-byte file sends the last 5904 bytes. Any failure shows the last reply and returns
        // null, which uploadFiles treats as a failed PUT.
        if ( getConnectionMode() != 2 && getConnectionMode() != 3 ) {
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.UI);
        }

        File entry = new File(localName);

        long totalBytes = entry.length();

        String label = entry.getName();

        try {
            TransferThread thread;

            if ( getProtocol() != MODE_DIRECT && getProtocol() != MODE_PROXY ) {

                // MODE_SECURE appends without a type command, while forwarding connections pass
                // the secure channel and this session.
                if ( getProtocol() == MODE_SECURE ) {
                    BufferedInputStream in = new BufferedInputStream(
                            new FileInputStream(localName));

                    in.skip(offset);
                    thread = new TransferThread(label, totalBytes, offset, in,
                            connection.openAppendStream(name));
                    eventListener.display(connection.getLastCommand() + "\n");
                } else {
                    BufferedInputStream in = new BufferedInputStream(
                            new FileInputStream(localName));

                    in.skip(offset);

                    thread = new TransferThread(label, totalBytes, offset, in,
                            connection.openAppendStream(name),
                            ((ForwardingConnection)connection).getSecureChannel(),
                            isSecureForward());

                    thread.setSession(this);
                }

            } else {

                if ( eventListener.getMode() != 0
                        && (eventListener.getMode() != 2
                        || !asciiExtensions.contains(getExtension(localName))) ) {

                    if ( connection.setBinary() ) {
                        eventListener.display(connection.getLastCommand() + "\n");
                        eventListener.display(connection.getLastReply());
                    }

                    BufferedInputStream in = new BufferedInputStream(
                            new FileInputStream(localName));

                    in.skip(offset);

                    thread = new TransferThread(label, totalBytes, offset, in,
                            connection.openAppendStream(name));

                } else {
                    if ( connection.setAscii() ) {
                        eventListener.display(connection.getLastCommand() + "\n");
                        eventListener.display(connection.getLastReply());
                    }

                    eventListener.display(connection.getLastCommand() + "\n");
                    eventListener.display(connection.getLastReply());

                    BufferedReader in2 = new BufferedReader(
                            new FileReader(localName));

                    // In ASCII mode the offset skips characters of the reader rather than bytes.
                    in2.skip(offset);

                    thread = new TransferThread(label, totalBytes, offset, in2,
                            connection.openAsciiAppendStream(name));

                }

                eventListener.display(connection.getLastCommand() + "\n");
                eventListener.display(connection.getLastReply());

            }

            return thread;
        } catch (NullPointerException x) {

            eventListener.display(connection.getLastReply());
            return null;

        } catch (IOException x) {

            eventListener.display(connection.getLastReply());
            return null;

        } catch (Exception x) {
            eventListener.display(connection.getLastReply());
            eventListener.display(x);
            eventListener.display(x.toString() + "\n");
            return null;
        }

    }

    public void setSecureForward(boolean x) {
        secureForward = x;
    }

    public boolean isSecureForward() {
        return secureForward;
    }

    public boolean isDeleteOnCancel() {
        return deleteOnCancel;
    }

    public void setDeleteOnCancel(boolean x) {
        deleteOnCancel = x;
    }

    public void setBufferSize(int x) {
        bufferSize = x;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public String getPendingDir() {
        return pendingDir;
    }

    public void setPendingDir(String dir) {
        pendingDir = dir;
    }

    public void setShowHost(boolean x) {
        showHost = x;
    }

    public boolean isShowHost() {
        return showHost;
    }

    public void setListWithoutSizes(boolean x) {
        listWithoutSizes = x;
    }

    public boolean isListWithoutSizes() {
        return listWithoutSizes;
    }

    public void setAccentStripping(boolean x) {
        accentStripping = x;
    }

    public boolean isAccentStripping() {
        return accentStripping;
    }

    public boolean isInclusiveFilter() {
        return inclusiveFilter;
    }

    public void setInclusiveFilter(boolean x) {
        inclusiveFilter = x;
    }

    public void setModeList(Vector x) {
        modeList = x;
    }

    public Vector getModeList() {
        return modeList;
    }

    public boolean isDebug() {
        return debug;
    }

    /** Enable or disable debug mode */

    public void setDebugFlag(boolean debug) {
        this.debug = debug;
    }

    /** Get the server reply received on connect */
    public String getServerReply() {
        return serverReply;
    }

    public void setHumanSizes(boolean x) {
        humanSizes = x;
    }

    public boolean isHumanSizes() {
        return humanSizes;
    }

    public void setUseTempFile(boolean x) {
        useTempFile = x;
    }

    public boolean isUseTempFile() {
        return useTempFile;
    }

    public void setLocalSaveMode(boolean x) {
        localSaveMode = x;
    }

    public boolean isLocalSaveMode() {
        return localSaveMode;
    }

    public void setWebMode(boolean x) {
        webMode = x;
    }

    public boolean isWebMode() {
        return webMode;
    }

    public void setRenamePattern(String x) {
        renamePattern = x;
    }

    public String getRenamePattern() {
        return renamePattern;
    }

    public String formatDuration(double seconds) {

        // Splits the seconds into days, hours and minutes and prints the largest non-zero unit,
        // then the remaining seconds formatted with TextFormat's #.# pattern; e.g. 125 seconds
        // gives 2 Minute(s) followed by 5 and Second(s). Values of 1 or less print Second,
        // including 0.
        int days = 0;
        int hours = 0;
        int mins = 0;

        if ( seconds >= 24 * 3600 ) {
            days = (int)(seconds / (24 * 3600));
            seconds -= days * (24 * 3600);
        }

        if ( seconds >= 3600 ) {
            hours = (int)(seconds / 3600);
            seconds -= hours * 3600;
        }

        if ( seconds >= 60 ) {
            mins = (int)(seconds / 60);
            seconds -= mins * 60;
        }

        String str = null;

        if ( days != 0 ) {

            if ( str == null ) {
                str = String.valueOf(days) + " "
                        + (days == 1 ? "Day" : "Day(s)") + " ";
            } else {
                str += String.valueOf(days) + "  "
                        + (days == 1 ? "Day" : "Day(s)") + " ";
            }

        } else if ( hours != 0 ) {

            if ( str == null ) {
                str = String.valueOf(hours) + " "
                        + (hours == 1 ? "Hour" : "Hour(s)") + " ";
            } else {
                str += String.valueOf(hours) + "  "
                        + (hours == 1 ? "Hour" : "Hour(s)") + " ";
            }

        } else if ( mins != 0 ) {

            if ( str == null ) {
                str = String.valueOf(mins) + " "
                        + (mins == 1 ? "Minute" : "Minute(s)") + " ";
            } else {
                str += String.valueOf(mins) + " "
                        + (mins == 1 ? "Minute" : "Minute(s)") + " ";
            }

        }

        if ( str != null ) {
            str += new TextFormat("#.#", seconds).formatDouble() + " "
                    + (seconds <= 1 ? "Second" : "Second(s)") + " ";
        } else {
            str = new TextFormat("#.#", seconds).formatDouble() + "  "
                    + (seconds <= 1 ? "Second" : "Second(s)") + " ";
        }

        return str;
    }

    public void setSpacesToUnderscore(boolean x) {
        spacesToUnderscore = x;
    }

    public boolean isSpacesToUnderscore() {
        return spacesToUnderscore;
    }

    public void setMaxRetries(int x) {
        maxRetries = x;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setRetryDelay(long x) {
        retryDelay = x;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public boolean isShowDotFiles() {
        return showDotFiles;
    }

    public void setShowDotFiles(boolean x) {
        showDotFiles = x;
        clearCaches();
    }

    public boolean isPreserveDates() {
        return preserveDates;
    }

    public void setPreserveDates(boolean x) {
        preserveDates = x;
    }

    /**
     * Runs one upload batch on its own thread and reports progress to observers as a StateModel.
     * It observes the current TransferThread, adds each finished file's bytes to offsetBase, and
     * lets the view stop it through setStopped. run enters pendingDir, then calls uploadFiles, or
     * downloadFiles for MVS, OS/400 and Tandem servers; both send local files to the server.
     */
    static class TransferTask extends StateModel implements Runnable, Observer {

        /**
         * Answer to the overwrite prompt. -1 asks for each file, 2 overwrites every remaining
         * file, 3 skips every existing one, 1 skips only this file, and other answers overwrite
         * this file.
         */
        int choice;

        Vector files;

        /**
         * Short names of the files finished so far, deleted from the server on cancel when
         * deleteOnCancel is set. In ASCII mode the lines read from the local file replace it.
         */
        Vector completedNames;

        TransferThread currentTransfer;

        boolean stopped;

        boolean asciiMode;

        boolean zipped;

        boolean resumeFlag;

        boolean finished;

        long resumeOffset;

        boolean cancelled;

        boolean failed;

        int fileCount;

        int fileNumber;

        /**
         * Sum of the local sizes of the batch, folders excluded.
         */
        long totalBytes;

        long transferredBytes;

        /**
         * Bytes of the files already finished, to which the current file's progress is added.
         */
        long offsetBase;

        long startTime;

        /**
         * Bytes skipped by resumed files; getAverageSpeed subtracts them so only bytes sent in
         * this run count.
         */
        long resumeBase;

        private final FtpSession3 session;

        public long getTotalBytes() {
            return totalBytes;
        }

        public Vector getCompletedNames() {
            return completedNames;
        }

        public long getBytesDone() {
            return transferredBytes;
        }

        public int getFileCount() {
            return fileCount;
        }

        public int getFileNumber() {
            return fileNumber;
        }

        public void setAsciiMode(boolean asciiMode) {
            this.asciiMode = asciiMode;
        }

        /** A zip built in the temp folder is stored under its bare name */
        public void setZipped(boolean zipped) {
            this.zipped = zipped;
        }

        public void setChoice(int choice) {
            // A 0 answer becomes overwrite-all (2) and any other answer skip-all (3).
            if(choice == 0)
                this.choice = 2;
            else
                this.choice = 3;

            this.finished = true;
        }

        public TransferTask(FtpSession3 session, Vector entries) {
            this.session = session;
            
            choice = -1;
            completedNames = new Vector();
            
            currentTransfer = null;

            stopped = false;
            asciiMode = false;
            resumeFlag = false;
            finished = false;

            resumeOffset = 0;
            cancelled = false;
            failed = false;

            fileCount = 0;
            fileNumber = 0;

            totalBytes = 0;
            transferredBytes = 0;
            offsetBase = 0;
            startTime = 0;
            resumeBase = 0;

            files = entries;
        }

        public void update(Observable x, Object o) {

            // Once stopped (cancel or end), the view hears only the task, after it has set
            // cancelled.
            if ( x == currentTransfer && !isStopped() ) {
                notifyProgress();

            }

        }

        public int getTotalPercent() {
            // Bytes done over the batch total, rounded, e.g. 250 of 1000 gives 25.
            return (int)Math.round((double)transferredBytes / totalBytes * 100.0);
        }

        public int getFilePercent() {

            if ( currentTransfer != null ) {
                return currentTransfer.getPercent();
            } else {
                return 0;
            }

        }

        public double getFileSpeed() {

            if ( currentTransfer != null ) {
                return currentTransfer.getSpeed();
            } else {
                return 0.0;
            }

        }

        public double getAverageSpeed() {
            // KB per second since the start, leaving out resumed bytes; e.g. 2048000 bytes done,
            // 1024000 of them resumed, after 10 seconds gives 100.
            return (transferredBytes - resumeBase) / 1024.0
                    / (((double)new Date().getTime() - startTime) / 1000.0);

        }

        public String getLabel() {

            if ( currentTransfer != null ) {
                return currentTransfer.getName();
            } else {
                return "";
            }

        }

        public long getFileBytesDone() {

            if ( currentTransfer != null ) {
                return currentTransfer.getTransferred();
            } else {
                return 0;
            }

        }

        public boolean isStopped() {
            return stopped;
        }

        public void setStopped(boolean x) {

            if ( currentTransfer != null ) {
                // A stop while a file is still copying is a cancel; it is marked before stopped.
                cancelled = cancelled || x && !currentTransfer.isFinished();
                currentTransfer.setFinished(x);
            }

            stopped = x;
        }

        public long getFileSize() {

            if ( currentTransfer != null ) {
                return currentTransfer.getSize();
            } else {
                return 0;
            }

        }

        public double getFileSeconds() {

            if ( currentTransfer != null ) {
                return currentTransfer.getElapsedSeconds();
            } else {
                return 0.0;
            }

        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void notifyProgress() {

            // transferredBytes is rebuilt as finished files plus the current file's progress
            // before the observers are told.
            if ( currentTransfer != null ) {
                transferredBytes = offsetBase + currentTransfer.getTransferred();

            }

            setChanged();
            notifyObservers();
        }

        public void run() {
            // A trailing separator is cut from pendingDir, which is entered only when it is set
            // and differs from the polled remote directory. A failed change clears it, so
            // uploadFiles does not go up a level at the end.
            if ( session.pendingDir.endsWith(session.getPathSeparator()) ) {
                session.pendingDir = session.pendingDir.substring(0,
                        session.pendingDir.length() - 1);
            }

            if ( !session.pendingDir.equals("")
                    && !session.pendingDir.equals(session.getCurrentDirPath()) ) {
                if ( !session.changeDirectory(session.pendingDir) ) {
                    session.pendingDir = "";
                }

            } else {
                session.pendingDir = "";
            }

            if ( session.serverType != SERVER_MVS
                    && session.serverType != SERVER_OS400
                    && session.serverType != SERVER_TANDEM ) {
                uploadFiles();
            } else {
                downloadFiles();
            }

        }

        public void downloadFiles() {

            // Sends each local file in order through openUpload under its bare name, skipping
            // folders, with no overwrite prompt, rename or retry; the first error ends the loop.
            if ( session.getConnectionMode() != 2 && session.getConnectionMode() != 3 ) {
                PolicyEngine.assertPermission(PermissionID.NETIO);
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.PROPERTY);
                PolicyEngine.assertPermission(PermissionID.EXEC);
                PolicyEngine.assertPermission(PermissionID.UI);
            }

            boolean transferError = false;

            // getCurrentDirPath polls the server. A null result or an aborted session skips the
            // progress dialog, and the loop does not run.
            if ( session.getCurrentDirPath() != null && !session.aborted ) {
                session.eventListener.showProgressDialog(this);
            } else {
                transferError = true;
            }

            fileCount = files.size();
            totalBytes = sumFileSizes(files);
            startTime = new Date().getTime();

            // transferLimit -1 means every entry. A positive limit counts folders too, because
            // each folder uses one index.
            int maxFiles = session.transferLimit;

            if ( maxFiles == -1 ) {
                maxFiles = files.size();
            }

            for ( int c = 0; c < files.size() && c < maxFiles
                    && transferError == false && !isStopped(); c++ ) {
                fileNumber++;
                String currentEntry = files.elementAt(c).toString();

                if ( new File(currentEntry).isDirectory() ) {
                    continue;
                }

                try {
                    String caption = currentEntry.substring(
                            currentEntry.lastIndexOf(session.getFileSeparator()) + 1,
                            currentEntry.length());

                    try {

                        session.busy = true;

                        currentTransfer = session.openUpload(currentEntry, caption);

                        if ( currentTransfer == null ) {
                            throw new Exception("Error occured during PUT");
                        }

                        Thread transfer = new Thread(currentTransfer);

                        currentTransfer.addObserver(this);
                        notifyProgress();
                        transfer.start();

                        transfer.join();
                        long consumed = currentTransfer.getTransferred();

                        if ( isStopped() ) {
                            cancelled = true;
                        }

                        // A file that ended short, finished or incomplete, is recorded in
                        // resume.dat with the bytes sent.
                        if ( consumed != currentTransfer.getSize()
                                && (currentTransfer.isFinished() || currentTransfer
                                    .isIncomplete()) ) {
                            session.addResumeEntry(0, session.hostName, session.userName,
                                    currentEntry, caption, consumed);

                        }

                        if ( currentTransfer.isError() ) {
                            throw new IOException("transfer error");
                        }

                        // offsetBase moves on by the finished file's bytes so notifyProgress
                        // counts on from there.
                        offsetBase += currentTransfer.getTransferred();
                        // The speed text is cut one digit after its dot, e.g. 123.456 becomes
                        // 123.4.
                        String ratio = "" + currentTransfer.getSpeed();
                        double coefficient = currentTransfer.getElapsedSeconds();

                        String timeEstimate = session.formatDuration(coefficient);
                        session.eventListener.display("Done transfering "
                                 + currentTransfer.getName()
                                 + ".  Transferred " + currentTransfer.getTransferred()
                                 + " bytes in " + timeEstimate
                                 + ratio.substring(0, ratio.indexOf(".")
                                 + 2) + " KB/s" + "\n");

                        session.busy = false;

                    } catch (Exception x) {
                        transferError = true;
                        session.busy = false;

                        session.eventListener.display("Error transferring file: "
                                 + caption.substring(caption.
                                 lastIndexOf(session.getPathSeparator()) + 1,
                                 caption.length())
                                 + "\n");

                        session.eventListener.display(x);

                    }

                } catch (Exception x) {
                    transferError = true;
                    session.eventListener.display(x);
                }

            }

            // Forwarding connections that do not upload directly get the files moved to the server
            // after the loop and then stop. Direct, proxy and secure connections stop at once.
            if ( session.getProtocol() != MODE_DIRECT
                    && session.getProtocol() != MODE_PROXY
                    && session.getProtocol() != MODE_SECURE ) {

                if ( session.getProtocol() == MODE_FORWARD ) {

                    if ( !((ForwardingConnection)session.connection).isDirectUpload() ) {

                        session.eventListener.showBusyDialog("Moving file(s) to server");

                        try {
                            ((ForwardingConnection)session.connection).moveFilesToServer();
                        } catch (Exception x) {
                            transferError = true;
                        } finally {
                            session.eventListener.display(session.connection.getLastReply());
                            session.eventListener.hideBusyDialog();
                        }

                    }

                    setStopped(true);
                    notifyProgress();
                }

            } else {
                setStopped(true);
                notifyProgress();
            }

            // The view's redirect hooks get the outcome first. When they return false, an error
            // dialog may follow, the remote caches are cleared and the view is refreshed.
            if ( transferError == true ) {
                failed = session.eventListener.redirectError();
            } else if ( cancelled ) {
                failed = session.eventListener.redirectCancel();
            } else {
                failed = session.eventListener.redirectSuccess();
            }

            if ( !failed ) {

                if ( transferError == true && !session.aborted ) {
                    session.eventListener.showMessageDialog(session.eventListener.getProperties()
                            .getProperty("DIALOG.ERROR.TITLE"),
                            session.eventListener.getProperties()
                            .getProperty("DIALOG.ERROR.TRANSFER"));

                }

                session.dateCache.clear();
                session.sizeCache.clear();
                session.listingCache.clear();
                session.fireRefresh();

            }

        }

        long sumFileSizes(Vector files) {
            long totalSize = 0;

            for ( int c = 0; c < files.size(); c++ ) {
                File target = new File(files.elementAt(c).toString());

                if ( !target.isDirectory() ) {
                    totalSize += target.length();
                }

            }

            return totalSize;
        }

        public void uploadFiles() {

            // Uploads the collected local entries into the remote current directory. Folder
            // entries create remote folders; each file's remote name comes from its path below the
            // local current directory. It asks about overwrites and resumes and retries failed
            // files with reconnects. Failed folder creation, FTP errors and exhausted retries set
            // transferError and end the loop.
            if ( session.getConnectionMode() != 2 && session.getConnectionMode() != 3 ) {
                PolicyEngine.assertPermission(PermissionID.NETIO);
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.PROPERTY);
                PolicyEngine.assertPermission(PermissionID.EXEC);
                PolicyEngine.assertPermission(PermissionID.UI);
            }

            boolean transferError = false;
            boolean resumeTransfer = false;
            int attempts = 0;

            // currentDir and localRoot are read once. They build every remote name and restore
            // both directories after a reconnect.
            String currentDir = session.getCurrentDirPath();

            String localRoot = session.getLocalPath();

            if ( currentDir != null && !session.aborted ) {
                session.eventListener.showProgressDialog(this);
            } else {
                transferError = true;
            }

            fileCount = files.size();
            totalBytes = sumFileSizes(files);
            startTime = new Date().getTime();

            int maxFiles = session.transferLimit;

            if ( maxFiles == -1 ) {
                maxFiles = files.size();
            }

            // The loop keeps going past a transfer error, and past the file limit, while a retry
            // is pending, because resumeTransfer is ORed in. Stopping (isStopped) always ends it.
            for ( int c = 0; (c < files.size() && c < maxFiles
                    && transferError == false || resumeTransfer == true)
                    && !isStopped(); c++ ) {

                // retry the same entry
                if ( resumeTransfer == true ) {
                    // The loop's c++ has already run, so c-- brings the index back to the failed
                    // entry, and fileNumber is held in step.
                    c--;
                    fileNumber--;
                }

                fileNumber++;
                String currentEntry = files.elementAt(c).toString();
                String caption;

                // A folder's remote path is its local path below localDir with separators
                // converted and each component trimmed.
                if ( new File(currentEntry).isDirectory()
                        && !session.flatMode ) {

                    String remoteEntryPath = currentEntry
                            .substring(session.getLocalPath().length(),
                            currentEntry.length())
                            .replace(session.getFileSeparator().charAt(0),
                            session.getPathSeparator().charAt(0));

                    StringTokenizer sp = new StringTokenizer(remoteEntryPath,
                            session.getPathSeparator());

                    String directoryName = "";

                    while (sp.hasMoreTokens()) {
                        directoryName += session.getPathSeparator() + sp.nextToken().trim();
                    }

                    if ( session.isAccentStripping() ) {
                        directoryName = session.stripAccents(directoryName);
                    }

                    if ( session.isSpacesToUnderscore() ) {
                        directoryName = session.replaceSpaces(directoryName);
                    }

                    if ( !directoryName.startsWith(session.getPathSeparator()) ) {
                        directoryName = session.getPathSeparator() + directoryName;
                    }

                    // e.g. remote /up with local root C:\data and folder C:\data\pics\trip gives
                    // /up/pics/trip.
                    caption = currentDir + directoryName;

                    if ( caption.length() == 0 ) {
                        caption = session.getPathSeparator();
                    }

                    if ( !session.isKnownDir(caption) ) {

                        if ( session.createRemotePath(caption) ) {
                            session.knownDirs.put(caption, caption);
                        }

                    } else {
                        session.knownDirs.put(caption, caption);
                    }

                    // A folder that is still missing from knownDirs after the creation attempt
                    // ends the whole upload.
                    if ( !session.knownDirs.contains(caption) ) {
                        transferError = true;
                        break;
                    }

                } else {
                    boolean isMacBinary = false;
                    caption = "";

                    // On Apple JVMs before Mac OS X 10.2, view mode 3 passes the file through
                    // encodeMacBinary first and marks it for deletion after upload.
                    if ( session.isMacJvm()
                            && !session.isMacOsXAtLeast102() ) {

                        int mode = session.eventListener.getMode();

                        if ( mode == 3 ) {

                            try {
                                session.eventListener.display("Encoding "
                                         + currentEntry
                                         + " in Macbinary format\n");

                                currentEntry = session.encodeMacBinary(currentEntry);
                                isMacBinary = true;
                                session.eventListener.display("Done.\n");

                            } catch (Exception x) {
                                session.eventListener.display(x);
                                session.eventListener.display("Failed.\n");

                            }

                        }

                    }

                    try {

                        // Normally the remote name keeps the path below the local current
                        // directory with separators converted, e.g. C:\data\pics\a.jpg under
                        // C:\data gives /pics/a.jpg. ASCII, zipped and flat uploads use the bare
                        // name.
                        if ( !asciiMode && !zipped && !session.flatMode ) {
                            int skipLength = session.getLocalPath().length();

                            if ( session.getLocalPath().equals("\\") ) {
                                skipLength = 0;
                            }

                            caption = currentEntry.substring(skipLength,
                                    currentEntry.length());

                            caption = caption.replace(session
                                    .getFileSeparator()
                                    .charAt(0),
                                    session
                                    .getPathSeparator()
                                    .charAt(0));

                        } else if ( asciiMode || zipped || session.flatMode ) {
                            try {
                                caption = currentEntry
                                        .substring(currentEntry
                                        .lastIndexOf(session
                                        .getFileSeparator())
                                        + 1,
                                        currentEntry.length());

                            } catch (Exception x) {
                            }

                        }

                        if ( session.renameMap.containsKey(currentEntry) ) {
                            caption = (String)session.renameMap
                                    .get(currentEntry);

                        }

                        // Each path component is trimmed of surrounding blanks, e.g. / my dir
                        // /a.txt becomes /my dir/a.txt.
                        StringTokenizer sp = new StringTokenizer(caption,
                                session.getPathSeparator());

                        String entryPath = "";

                        while (sp.hasMoreTokens()) {
                            entryPath += session.getPathSeparator() + sp.nextToken().trim();
                        }

                        caption = entryPath;

                        // Accent stripping touches only the file name, while spaces become
                        // underscores along the whole remote path.
                        if ( session.isAccentStripping() ) {
                            String namePart = caption
                                    .substring(caption
                                    .lastIndexOf(session.getPathSeparator()) + 1,
                                    caption.length());

                            String pathPart = caption.substring(0,
                                    caption
                                    .lastIndexOf(session.getPathSeparator())
                                    + 1);

                            caption = pathPart + session.stripAccents(namePart);

                        }

                        if ( session.isSpacesToUnderscore() ) {
                            caption = session.replaceSpaces(caption);
                        }

                        if ( !caption.startsWith(session.getPathSeparator()) ) {
                            caption = session.getPathSeparator() + caption;
                        }

                        caption = currentDir + caption;

                        // isKnownPath may list the parent directory to learn whether the remote
                        // file exists.
                        boolean remoteEntryExists = session.isKnownPath(caption);

                        // A retry after an error resumes from whatever size the server now
                        // reports, without asking.
                        if ( remoteEntryExists && resumeTransfer == true ) {

                            resumeFlag = true;

                            resumeOffset = session.getRemoteFileSize(caption);

                        } else if ( remoteEntryExists && asciiMode == false
                                && session.hasResumeEntry(0,
                                session.hostName, session.userName,
                                currentEntry, caption) ) {
                            // A stored resume entry with offset 0 means no resume. Otherwise the
                            // offset is replaced by the current remote size when the two differ,
                            // and the user is asked; an answer other than 0 or 2 discards the
                            // entry and uploads from the start.
                            resumeOffset = session.getResumeOffset(0,
                                    session.hostName, session.userName,
                                    currentEntry, caption);

                            if ( resumeOffset == 0 ) {
                                resumeFlag = false;
                            } else {
                                long remoteOffset = session.getRemoteFileSize(caption);

                                if ( resumeOffset != remoteOffset ) {
                                    resumeOffset = remoteOffset;
                                }

                                int rc = session.eventListener.showConfirmResume(session
                                        .eventListener
                                        .getProperties()
                                        .getProperty("DIALOG.RESUME.TITLE"),
                                        currentEntry
                                        .substring(currentEntry
                                        .lastIndexOf(session
                                        .getFileSeparator()) + 1,
                                        currentEntry.length())
                                        + " "
                                        + session
                                        .eventListener
                                        .getProperties()
                                        .getProperty("DIALOG.RESUME.MESSAGE"));

                                if ( resumeTransfer == false && rc != 2 && rc != 0 ) {
                                    resumeFlag = false;
                                    try {
                                        session.removeResumeEntry(0,
                                                session.hostName, session.userName,
                                                currentEntry, caption);

                                    } catch (Exception x) {
                                    }

                                } else {
                                    resumeFlag = true;
                                }

                            }

                        }

                        // 2 and 3 answer all remaining files, 1 and 3 skip existing files
                        if ( choice != 2 && choice != 3
                                && remoteEntryExists && !resumeFlag ) {
                            choice = session.eventListener.showConfirmMultiple(session
                                    .eventListener
                                    .getProperties()
                                    .getProperty("DIALOG.OVERWRITE.TITLE"),
                                    caption
                                    + " "
                                    + session
                                    .eventListener
                                    .getProperties()
                                    .getProperty("DIALOG.OVERWRITE.MESSAGE"));

                        }

                        // The file goes ahead unless it exists, is not being resumed, and the
                        // answer was a skip (1 or 3).
                        if ( choice != 1 && choice != 3
                                || !remoteEntryExists || resumeFlag ) {
                            String parentDir = "";

                            try {
                                parentDir = caption.substring(0,
                                        caption.lastIndexOf(session
                                        .getPathSeparator()));
                            } catch (Exception x) {
                            }

                            if ( parentDir.length() == 0 ) {
                                parentDir = session.getPathSeparator();
                            }

                            // The parent folder is created when needed. If it is still unknown
                            // afterwards, the upload stops with an error.
                            if ( !session.knownDirs.contains(parentDir)
                                    && session.createRemotePath(parentDir) ) {
                                session.knownDirs.put(parentDir, parentDir);
                            }

                            if ( !session.knownDirs.contains(parentDir) ) {
                                transferError = true;

                                break;
                            }

                            try {

                                session.busy = true;

                                // A resume appends the rest of the local file through
                                // openDownload, and resumeBase grows so the average speed leaves
                                // out the skipped bytes.
                                if ( resumeFlag ) {
                                    System.out.println("resuming from offset: " + resumeOffset);
                                    resumeBase += resumeOffset;

                                    currentTransfer = session.openDownload(currentEntry, caption,
                                            resumeOffset);

                                    resumeFlag = false;

                                } else if ( session.useTempFile ) {
                                    currentTransfer = session.openUpload(currentEntry, caption
                                                     + ".tmp");

                                } else {
                                    currentTransfer = session.openUpload(currentEntry, caption);

                                }

                                // A null transfer is thrown as a SocketException, which is an
                                // IOException, so it takes the retry path.
                                if ( currentTransfer == null ) {
                                    throw new SocketException("Error occured during PUT");
                                }

                                // Apple JVMs where isUnixLikeRoot holds get fixed buffer sizes;
                                // other platforms use bufferSize.
                                if ( session.isUnixLikeRoot() ) {
                                    currentTransfer.setBufferSize(256);
                                    currentTransfer.setCharBufferSize(256);
                                    currentTransfer.setHttpBufferSize(40960);
                                    currentTransfer.setMultiplier(4);
                                } else {
                                    currentTransfer.setBufferSize(session.bufferSize);
                                    currentTransfer.setCharBufferSize(session.bufferSize);
                                    currentTransfer.setHttpBufferSize(20480);
                                    currentTransfer.setMultiplier(2);
                                }

                                Thread transfer = new Thread(currentTransfer);

                                currentTransfer.addObserver(this);
                                notifyProgress();
                                transfer.start();

                                transfer.join();

                                // Direct and proxy connections read the reply that follows the
                                // data transfer, unless the transfer reported an error.
                                if ( session.connection != null
                                        && (session.protocol == MODE_DIRECT
                                        || session.protocol == MODE_PROXY)
                                        && !currentTransfer.isError() ) {
                                    ((FtpClient)session.connection).readTransferReply();

                                    session.eventListener.display(session.connection.getLastReply());

                                }

                                // An incomplete transfer with attempts left has its resume entry
                                // replaced by the bytes actually sent. It is then thrown as a
                                // SocketException to reach the retry handler, while other transfer
                                // errors become an FtpException that stops the upload.
                                boolean retryable = currentTransfer.isIncomplete()
                                        && attempts < session.maxRetries;

                                if ( currentTransfer.isError() && retryable ) {

                                    if ( currentTransfer.getTransferred() != currentTransfer.getSize()
                                            && (currentTransfer.isFinished() || currentTransfer
                                                .isIncomplete()) ) {
                                        try {
                                            session.removeResumeEntry(0, session.hostName,
                                                    session.userName, currentEntry,
                                                    caption);

                                        } catch (Exception x) {
                                        }

                                        session.addResumeEntry(0, session.hostName,
                                                session.userName, currentEntry,
                                                caption, currentTransfer.getTransferred());

                                    }

                                    throw new SocketException(currentTransfer.getErrorMessage());

                                }

                                if ( currentTransfer.isError() ) {
                                    throw new FtpException("transfer error");
                                }

                                // Success removes this file's resume entry.
                                try {
                                    session.removeResumeEntry(0, session.hostName, session.userName,
                                            currentEntry, caption);

                                } catch (Exception x) {
                                }

                                long consumed = currentTransfer.getTransferred();

                                if ( isStopped() ) {
                                    cancelled = true;
                                }

                                String shortCaption;
                                try {
                                    shortCaption = caption.substring(caption.
                                            lastIndexOf(session.getPathSeparator()) + 1,
                                            caption.length());

                                } catch (Exception x) {
                                    shortCaption = caption;
                                }

                                completedNames.addElement(shortCaption);

                                // With useTempFile, name.tmp is renamed to the final name only now
                                // that the transfer has finished.
                                if ( session.useTempFile ) {
                                    session.connection.renameFile(caption + ".tmp", caption);

                                    session.eventListener.display(session.connection.getLastCommand() + "\n");

                                    session.eventListener.display(session.connection.getLastReply());
                                }

                                if ( asciiMode && !cancelled ) {
                                    completedNames = ListingHelper.readLines(new File(currentEntry));
                                }

                                // A cancel with deleteOnCancel deletes each completed short name
                                // on the server. Otherwise a transfer that ended short is recorded
                                // for resume.
                                if ( cancelled && session.deleteOnCancel ) {
                                    session.eventListener.display("Deleteing all transferred files...");

                                    Vector deletions = getCompletedNames();

                                    for ( int x = 0; x < deletions.size(); x++ ) {

                                        try {
                                            session.connection.deleteFile(deletions
                                                    .elementAt(x).toString());

                                            session.eventListener.display(session.connection.getLastCommand() + "\n");
                                            session.eventListener.display(session.connection.getLastReply());

                                        } catch (Exception y) {
                                        }

                                    }

                                    session.eventListener.display("Done.");
                                } else if ( consumed != currentTransfer.getSize()
                                        && (currentTransfer.isFinished() || currentTransfer.isIncomplete()) ) {

                                    session.addResumeEntry(0, session.hostName,
                                            session.userName, currentEntry, caption,
                                            consumed);

                                }

                                offsetBase += currentTransfer.getTransferred();

                                double coefficient = currentTransfer.getElapsedSeconds();

                                String timeEstimate = session.formatDuration(coefficient);

                                if ( cancelled ) {
                                    session.eventListener.display("Cancelled transfer.  Transferred "
                                             + currentTransfer.getTransferred()
                                             + " bytes in " + timeEstimate);

                                } else {
                                    String ratio = "" + currentTransfer.getSpeed();

                                    session.eventListener.display("Done transfering "
                                             + currentTransfer.getName()
                                             + ".  Transferred "
                                             + currentTransfer.getTransferred()
                                             + " bytes in " + timeEstimate
                                             + " "
                                             + ratio.substring(0, ratio.indexOf(".") + 2) + " KB/s"
                                             + "\n");

                                }

                                // A finished file resets the retry state for the next entry.
                                resumeTransfer = false;
                                attempts = 0;
                                session.busy = false;

                                if ( session.isMacJvm()
                                        && !session.isMacOsXAtLeast102()
                                        && isMacBinary ) {
                                    new File(currentEntry).delete();
                                    session.eventListener.display("Temporary MacBinary Archive deleted\n");
                                }

                                attempts = 0;

                            } catch (FtpException x) {

                                // An FTP-level error stops the whole upload. Direct and proxy
                                // connections show the last reply line, and a 5xx line also opens
                                // a dialog. Other connections show the transfer's error message
                                // without its first seven characters.
                                System.out.println("FtpProtocolException");

                                transferError = true;
                                session.busy = false;
                                setStopped(true);

                                session.eventListener.display("Error transferring file: "
                                         + caption.substring(caption.
                                         lastIndexOf(session.getPathSeparator()) + 1,
                                         caption.length())
                                         + "\n");

                                session.eventListener.display(x);

                                String data = "";

                                if ( session.protocol == MODE_DIRECT
                                        || session.protocol == MODE_PROXY ) {
                                    try {
                                        ((FtpClient)session.connection).readTransferReply();
                                    } catch (Exception y) {
                                    }

                                    data = session.connection.getLastReply();

                                    StringTokenizer lines = new StringTokenizer(data, "\n");
                                    while (lines.hasMoreTokens()) {
                                        data = lines.nextToken();
                                    }

                                    session.eventListener.display(data + "\n");

                                    if ( data.startsWith("5") ) {
                                        session.eventListener.showMessageDialog(session.eventListener
                                                .getProperties()
                                                .getProperty("DIALOG.ERROR.TITLE"),
                                                data.substring(4, data.length()).trim());

                                    }

                                } else {
                                    data = currentTransfer.getErrorMessage();

                                    session.eventListener.display(data + "\n");

                                    session.eventListener.showMessageDialog(session.eventListener
                                            .getProperties()
                                            .getProperty("DIALOG.ERROR.TITLE"),
                                            data.substring(7, data.length()).trim());

                                }

                                notifyProgress();
                                session.busy = false;
                            } catch (IOException x) {

                                // Once attempts exceeds maxRetries the upload stops; before that
                                // the same entry is retried after retryDelay.
                                if ( attempts > session.maxRetries ) {
                                    resumeTransfer = false;
                                    transferError = true;
                                    session.busy = false;
                                    setStopped(true);

                                    notifyProgress();

                                    session.eventListener.display("Error transferring file: "
                                             + caption.substring(caption.
                                             lastIndexOf(session.getPathSeparator())
                                             + 1, caption.length()) + "\n");

                                    session.eventListener.display(x);
                                    String str = x.getMessage();

                                    session.eventListener.display(str + "\n");

                                } else {

                                    session.eventListener.display("Error occured: "
                                             + x.getMessage() + "\n");

                                    session.eventListener.display("Attempting to retry transfer "
                                             + caption.substring(caption.
                                             lastIndexOf(session.getPathSeparator())
                                             + 1, caption.length()) + "\n");

                                    resumeTransfer = true;
                                    attempts++;

                                    try {
                                        Thread.sleep(session.retryDelay);
                                    } catch (Exception y) {
                                    }

                                    // A pending 5xx reply after the failed transfer means the
                                    // server refused the file. The partial remote file is deleted,
                                    // the upload stops, and attempts is set to maxRetries.
                                    try {
                                        if ( session.connection != null
                                                && (session.protocol == MODE_DIRECT
                                                || session.protocol == MODE_PROXY) ) {
                                            ((FtpClient)session.connection).readTransferReply();

                                            String repl = session.connection.getLastReply();

                                            session.eventListener.display(repl);

                                            if ( repl.startsWith("5") ) {
                                                throw new FtpException(repl.substring(4));
                                            }

                                        }

                                    } catch (FtpException y) {
                                        transferError = true;
                                        session.busy = false;
                                        setStopped(true);

                                        try {

                                            session.connection.deleteFile(caption);

                                            session.eventListener.display(session.connection.getLastCommand() + "\n");

                                            session.eventListener.display(session.connection.getLastReply());

                                        } catch (Exception z) {
                                        }

                                        session.eventListener.display("Error transferring file: "
                                                 + caption.substring(caption.
                                                 lastIndexOf(session.getPathSeparator())
                                                 + 1, caption.length()) + "\n");

                                        attempts = session.maxRetries;

                                        session.eventListener.showMessageDialog(session.eventListener
                                                .getProperties()
                                                .getProperty("DIALOG.ERROR.TITLE"),
                                                y.getMessage());

                                    } catch (Exception y) {

                                        y.printStackTrace();

                                    }

                                    boolean reconnected = true;

                                    // Sun JVMs first try to reset the transfer on the same
                                    // connection. Otherwise, or if that fails, the session
                                    // reconnects within the retry budget, restores the remote and
                                    // local directories, and reloads the file's remote size so the
                                    // retry can resume from it.
                                    if ( session.isSunJvm() ) {

                                        try {
                                            session.connection.resetTransfer();

                                            session.connection.getLastReply();

                                        } catch (Exception z) {

                                            session.eventListener.display("Connection was lost...\n");
                                            session.eventListener.display(x);
                                            reconnected = false;

                                        }

                                    } else {
                                        reconnected = false;

                                    }

                                    while (reconnected == false && attempts
                                            <= session.maxRetries) {
                                        session.eventListener.display("reconnecting...\n");

                                        session.resetConnection();

                                        if ( session.connect() == 0 ) {
                                            session.changeDirectory(currentDir);

                                            session.changeLocalDir(localRoot);

                                            session.fireChanged();

                                            session.getRemoteFileSize(caption);

                                            reconnected = true;

                                            session.eventListener.display("Reconnected Successfully.\n");
                                        } else {

                                            session.eventListener.display("Unable to reconnect to FTP server.\n");
                                            reconnected = false;

                                        }

                                        if ( reconnected == false ) {
                                            attempts++;
                                            try {
                                                Thread.sleep(session.retryDelay);
                                            } catch (Exception y) {
                                            }

                                        }

                                    }

                                    if ( reconnected == false ) {
                                        resumeTransfer = false;
                                        transferError = true;
                                        session.busy = false;
                                        setStopped(true);

                                        notifyProgress();

                                        session.eventListener.display("Error transferring file: "
                                                 + caption.substring(caption.
                                                 lastIndexOf(session.getPathSeparator())
                                                 + 1, caption.length())
                                                 + "\n");

                                        session.eventListener.display(x);
                                        String str = x.getMessage();

                                        session.eventListener.display(str + "\n");
                                    }

                                }

                            } catch (Exception x) {

                                // Other exceptions on direct and proxy connections report the file
                                // and move on to the next entry without setting transferError.
                                // Forwarding connections retry as for an IOException but without
                                // reconnecting, and other protocols only print to the console.
                                System.out.println("plain exception");

                                if ( session.protocol == MODE_DIRECT
                                        || session.protocol == MODE_PROXY ) {
                                    resumeTransfer = false;
                                    attempts = 0;
                                    session.busy = false;

                                    notifyProgress();

                                    session.eventListener.display("Error transferring file: "
                                             + caption.substring(caption.
                                             lastIndexOf(session.getPathSeparator())
                                             + 1, caption.length()) + "\n");

                                    session.eventListener.display(x);
                                    String str = x.getMessage();

                                    session.eventListener.display(str + "\n");

                                } else if ( session.protocol == MODE_FORWARD ) {

                                    if ( attempts > session.maxRetries ) {
                                        resumeTransfer = false;
                                        transferError = true;
                                        session.busy = false;
                                        setStopped(true);

                                        notifyProgress();

                                        session.eventListener.display("Error transferring file: "
                                                 + caption.substring(caption.
                                                 lastIndexOf(session.getPathSeparator())
                                                 + 1, caption.length())
                                                 + "\n");

                                        session.eventListener.display(x);
                                        String str = x.getMessage();

                                        session.eventListener.display(str + "\n");

                                    } else {

                                        session.eventListener.display("Error occured: "
                                                 + x.getMessage() + "\n");

                                        session.eventListener.display("Attempting to retry transfer "
                                                 + caption.substring(caption.
                                                 lastIndexOf(session.getPathSeparator())
                                                 + 1, caption.length())
                                                 + "\n");

                                        resumeTransfer = true;
                                        attempts++;

                                        try {
                                            Thread.sleep(session.retryDelay);
                                        } catch (Exception y) {
                                        }

                                    }

                                }

                            }

                        }

                    } catch (Exception x) {
                        // A failure while building the remote name or prompting ends the upload.
                        transferError = true;
                        session.busy = false;

                        session.eventListener.display(x);
                    }

                }

                // renamePattern runs as a quiet SITE command, with * replaced by the remote path
                // through TextFormat.replaceAll.
                if ( session.renamePattern != null
                        && !session.renamePattern.equals("")
                        && !new File(currentEntry).isDirectory() ) {
                    System.out.println(session.renamePattern);

                    String renameCommand = TextFormat.replaceAll(session.renamePattern,
                            "*", caption);

                    session.execute(renameCommand, false);

                }

                // preserveDates sends MDTM with the local modification time for every entry,
                // folder entries included.
                if ( session.preserveDates ) {
                    session.setRemoteModified(caption,
                            session.getLocalModified(currentEntry));

                }

            }

            // A stop that ended the loop between two files is a cancel as well.
            cancelled = cancelled || isStopped();

            // Forwarding connections finish the batch on the server. Web mode saves through
            // saveToWebServer; otherwise files not uploaded directly, or all files in view mode 0,
            // are moved with moveFilesToServer. A failure gathers the 5xx lines of the reply into
            // one error dialog.
            if ( session.getProtocol() != MODE_DIRECT
                    && session.getProtocol() != MODE_SECURE
                    && session.getProtocol() != MODE_PROXY ) {

                if ( session.getProtocol() == MODE_FORWARD ) {

                    if ( session.connection != null
                            && !session.localSaveMode && session.webMode ) {
                        session.eventListener.showBusyDialog("Saving file(s) to web server");

                        try {
                            ((ForwardingConnection)session.connection).saveToWebServer();

                            session.eventListener.display(session.connection.getLastReply());

                        } catch (Exception x) {
                            transferError = true;
                            session.eventListener.hideBusyDialog();
                            String repl = session.connection.getLastReply();

                            StringTokenizer sp = new StringTokenizer(repl, "\n");
                            String errorData = "";
                            while (sp.hasMoreTokens()) {
                                String token = sp.nextToken();

                                if ( token.startsWith("5") ) {
                                    errorData += token + " ";
                                }

                            }

                            session.eventListener.display(session.connection.getLastCommand() + "\n");

                            session.eventListener.display(repl + "\n");

                            session.eventListener.showMessageDialog(session.eventListener.getProperties()
                                    .getProperty("DIALOG.ERROR.TITLE"),
                                    errorData.trim());

                        } finally {
                            session.eventListener.hideBusyDialog();
                        }

                    } else if ( session.connection != null ) {

                        if ( !((ForwardingConnection)session.connection).isDirectUpload()
                                || session.eventListener.getMode() == 0 ) {

                            session.eventListener.showBusyDialog("Moving file(s) to server");

                            try {
                                ((ForwardingConnection)session.connection).moveFilesToServer();
                                session.eventListener.display(session.connection.getLastReply());

                            } catch (Exception x) {
                                transferError = true;
                                session.eventListener.hideBusyDialog();
                                String repl = session.connection.getLastReply();

                                StringTokenizer sp = new StringTokenizer(repl, "\n");
                                String errorData = "";
                                while (sp.hasMoreTokens()) {
                                    String token = sp.nextToken();

                                    if ( token.startsWith("5") ) {
                                        errorData += token + " ";
                                    }

                                }

                                session.eventListener.display(session.connection.getLastCommand() + "\n");

                                session.eventListener.display(repl + "\n");

                                session.eventListener.showMessageDialog(session.eventListener.getProperties()
                                        .getProperty("DIALOG.ERROR.TITLE"),
                                        errorData.trim());

                            } finally {
                                session.eventListener.hideBusyDialog();
                            }

                        }

                    }

                    setStopped(true);
                    notifyProgress();
                }

            } else {
                setStopped(true);
                notifyProgress();
            }

            // An upload that entered pendingDir goes up one level at the end and clears it.
            if ( !session.pendingDir.equals("") ) {
                session.goUpDirectory();
                session.pendingDir = "";
            }

            if ( transferError == true ) {
                failed = session.eventListener.redirectError();

            } else if ( cancelled ) {
                failed = session.eventListener.redirectCancel();

            } else {
                failed = session.eventListener.redirectSuccess();
            }

            if ( !failed ) {
                session.dateCache.clear();
                session.sizeCache.clear();
                session.listingCache.clear();

                session.fireRefresh();

            }

            // busy is released whatever the outcome, so the session accepts commands again.
            session.busy = false;
        }

    }

    /**
     * Collects the selected local paths into one file list on its own thread, with a cancellable
     * busy dialog that uses this object as its model. It then starts a TransferTask unless the
     * scan was cancelled or the session is busy or not connected.
     */
    static class UploadScan extends ToggleModel implements Runnable {

        Vector localFiles;

        boolean cancelledFlag;

        boolean unused;

        boolean done;

        boolean ready;

        private final FtpSession3 session;

        public boolean isClosed() {
            return done;
        }

        public boolean isFailed() {
            return ready;
        }

        public boolean isWorking() {
            return unused;
        }

        public boolean isRunning() {
            return unused;
        }

        public boolean isVisible() {
            return false;
        }

        public void reset() {
            cancelledFlag = unused = done = ready = false;
        }

        public UploadScan(FtpSession3 session, Vector localEntries) {
            this.session = session;
            
            cancelledFlag = false;
            unused = false;
            done = false;
            ready = false;

            localFiles = localEntries;
        }

        public void setCancelled(boolean x) {
            cancelledFlag = x;
        }

        public boolean isCancelled() {
            return cancelledFlag;
        }

        public void notifyChange() {
            setChanged();
            notifyObservers();

        }

        public void run() {
            try {
                session.eventListener
                        .showBusyDialog(this, session.eventListener.getProperties()
                        .getProperty("DIALOG.BUSY.PUT"));

                Vector files = new Vector();

                // Passing this as the observer lets a cancel stop collectFiles part way through an
                // entry.
                for ( int c = 0; c < localFiles.size()
                        && cancelledFlag == false; c++ ) {

                    files = appendAll(files,
                            session.collectFiles((String)localFiles
                            .elementAt(c),
                            this));

                }

                // filterUnchanged may list remote directories to compare sizes and dates.
                if ( session.skipUnchanged && !cancelledFlag ) {
                    files = session.filterUnchanged(files);
                }
                
                session.eventListener.hideBusyDialog();

                // The transfer runs on a further thread, so this scan thread ends once it has
                // started it.
                if ( session.ensureConnected() && session.busy == false && cancelledFlag == false ) {

                	//Upload File in new Thread
                	new Thread(new TransferTask(session, files)).start();
                }

                if ( cancelledFlag ) {
                    session.eventListener.display("Upload Cancelled.");
                } 
                
            } 
            catch (Exception x) 
            {
                
                session.eventListener.hideBusyDialog();
                session.eventListener.display(x);                
            }

        }

    }

    /**
     * Connects and logs in on its own thread, then detects the server type, creates the startup
     * folder and enters the start directory. Observers hear when work starts and when it ends.
     * connected is set when the task has finished, whether or not it succeeded, and isFailed tells
     * which.
     */
    static class ConnectTask extends ToggleModel implements Runnable {

        boolean connected = false;

        boolean failedFlag = false;

        boolean loginFailed = false;

        boolean working = false;

        private final FtpSession3 session;

        public ConnectTask(FtpSession3 session) {
            this.session = session;
        }

        public void notifyChange() {
            setChanged();
            notifyObservers();

        }

        public void run() 
        {
            session.aborted = false;
            
            working = true;
            notifyChange();

            if ( session.showHost ) {
                session.eventListener.showBusyDialog(session.eventListener.getProperties()
                        .getProperty("DIALOG.BUSY.CONNECTING")
                        + " " + session.hostName);
            } else {
                session.eventListener.showBusyDialog(session.eventListener.getProperties()
                        .getProperty("DIALOG.BUSY.CONNECTING"));

            }

            int outcome = session.connect();
            
            if ( outcome == 0 ) 
            {

                session.eventListener.hideBusyDialog();

                try {
                    // The NOOP reply is searched for MVS, OS/400 or Unix, and the welcome reply
                    // for TANDEM. The first match sets serverType and the remote separator, with
                    // "." for MVS, OS/400 and Tandem.
                    session.connection.noop();
                } catch (IOException x) {
                } finally {
                    String reply = session.connection.getLastReply();
                    if(reply.indexOf("MVS") != -1)
                    {
                        session.serverType = SERVER_MVS;
                        session.pathSeparator = ".";
                        System.out.println("This is MVS");
                    }
                    else if(reply.indexOf("OS/400") != -1)
                    {
                        session.serverType = SERVER_OS400;
                        session.pathSeparator = ".";
                        System.out.println("This is OS/400");                        
                    }
                    else if(reply.indexOf("Unix") != -1)
                    {
                        session.serverType = SERVER_UNIX;
                        session.pathSeparator = "/";
                    }
                    else if(session.getServerReply().indexOf("TANDEM") != -1)
                    {
                        session.serverType = SERVER_TANDEM;
                        session.pathSeparator = ".";
                    }

                    session.eventListener.display(reply);
                }

                // The login directory, with the root as the empty string, is the base for relative
                // startup paths; e.g. the root plus upload gives /upload.
                String currentPath = session.getCurrentDir(false);

                if ( session.createDirectoryOnStartup.compareTo("") != 0 ) {

                    if ( !session.createDirectoryOnStartup.startsWith(session.getPathSeparator()) ) {

                        if ( !currentPath.endsWith(session.getPathSeparator()) ) {
                            currentPath = currentPath + session.getPathSeparator();
                        }

                        session.createDirectoryOnStartup = currentPath + session.createDirectoryOnStartup;
                    }

                    // Failure to create the startup folder drops the connection unless the view's
                    // redirect hook handles it.
                    if ( !session.isKnownDir(session.createDirectoryOnStartup)
                            && !session.createRemotePath(session.createDirectoryOnStartup) ) {
                        if ( session.eventListener.redirectOtherError() ) {
                            return;
                        } else {
                            failedFlag = true;
                            loginFailed = true;
                            session.resetConnection();

                            session.eventListener.showMessageDialog(session.eventListener.getProperties()
                                    .getProperty("DIALOG.ERROR.TITLE"),
                                    "Unable to create directory "
                                    + session.createDirectoryOnStartup);
                            connected = true;
                            working = false;
                            notifyChange();
                            return;
                        }

                    }

                }

                if ( session.startDirSetting.compareTo("") != 0 ) {

                    if ( !session.startDirSetting.startsWith(session.getPathSeparator()) ) {

                        if ( !currentPath.endsWith(session.getPathSeparator()) ) {
                            currentPath = currentPath + session.getPathSeparator();
                        }

                        session.startDirSetting = currentPath + session.startDirSetting;
                    }

                    if ( session.startDirSetting.endsWith(session.getPathSeparator()) ) {
                        session.startDirSetting = session.startDirSetting.substring(0,
                                session.startDirSetting.length() - 1);
                    }

                    System.out.println("iremotedir: " + session.startDirSetting);

                    // A start directory that cannot be entered is cleared together with
                    // allowedRoot and useCurrentRoot, so browsing is not limited to a place that
                    // was never reached.
                    if ( !session.changeDirectory(session.startDirSetting) ) {
                        if ( session.eventListener.redirectOtherError() ) {
                            return;
                        } else {
                            session.startDirSetting = "";
                            session.allowedRoot = "";
                            session.useCurrentRoot = false;
                        }

                    }

                }

                // useCurrentRoot limits browsing to the directory the session is now in.
                if ( session.useCurrentRoot ) {
                    session.allowedRoot = session.getCurrentDir(false);
                }

                session.sessionOpen = true;
                session.fireRefresh();
            } else if ( outcome == 1 ) {

                // Connect errors (1) and logon errors (2) hide the busy dialog and notify before
                // the redirect hook runs. When the hook handles the error, run returns without the
                // final notification.
                failedFlag = true;
                session.eventListener.hideBusyDialog();
                working = false;
                notifyChange();

                boolean handled = session.eventListener.redirectOtherError();

                if ( handled ) {
                    return;
                }

                if ( !handled ) {
                    if ( session.showHost ) {
                        session.eventListener.showMessageDialog(session.eventListener.getProperties()
                                .getProperty("DIALOG.ERROR.TITLE"),
                                session.eventListener.getProperties()
                                .getProperty("DIALOG.ERROR.CONNECTERROR")
                                + " " + session.hostName);

                    } else {
                        session.eventListener.showMessageDialog(session.eventListener.getProperties()
                                .getProperty("DIALOG.ERROR.TITLE"),
                                session.eventListener.getProperties()
                                .getProperty("DIALOG.ERROR.CONNECTERROR"));

                    }

                }

            } else if ( outcome == 2 ) {

                session.eventListener.hideBusyDialog();
                working = false;
                notifyChange();

                boolean handled = session.eventListener.redirectOtherError();

                if ( handled ) {
                    return;
                }

                if ( !handled ) {
                    session.eventListener.showMessageDialog(session.eventListener.getProperties()
                            .getProperty("DIALOG.ERROR.TITLE"),
                            session.eventListener.getProperties()
                            .getProperty("DIALOG.ERROR.LOGONERROR"));

                }

                failedFlag = true;
                loginFailed = true;
                // A logon failure also resets the connection so the next connect starts fresh.
                session.resetConnection();
            }

            // Reached on success and on unhandled errors; connected marks the task as finished,
            // not as successful.
            connected = true;
            working = false;
            notifyChange();

        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isFailed() {
            return failedFlag;
        }

        public void setCancelled(boolean x) {
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isWorking() {
            return working;
        }

        public boolean isClosed() {
            return connected;
        }

        public boolean isRunning() {
            return working;
        }

        public boolean isVisible() {
            return working;
        }

        public void reset() {
            connected = failedFlag = loginFailed = working = false;
        }

    }

}

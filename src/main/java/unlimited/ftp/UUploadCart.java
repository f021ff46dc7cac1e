/*
 * Runs a browser-embedded upload cart: the user browses local folders in the left list, moves
 * files into the cart on the right, and presses the upload button to send them by FTP. init picks
 * a connection mode from the running VM, checks the license and file access, and then jbInit reads
 * every parameter and builds the components; start relies on both. Adding is done by UploadTask on
 * its own thread, which shares the busy flag and previewImage with the applet and reports through
 * Observable notifications handled in update. Upload gathers the cart paths and connects through
 * core. update drives the rest: once connected it starts the transfer, and when the transfer task
 * stops it posts filenames, saves the log and resets the view.
 */
package unlimited.ftp;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

import unlimited.image.BmpDecoder;
import unlimited.tooltip.TooltipWindow;
import unlimited.ui.FileListPanel;
import unlimited.ui.ItemList;
import unlimited.ui.MessageBox;
import unlimited.ui.ScrollContainer;
import unlimited.ui.StackLayout;
import unlimited.ui.StatusDialog;
import unlimited.ui.TooltipCanvas;
import unlimited.ui.TransferDialog;
import unlimited.ui.WrappedText;
import unlimited.common.util.ImageHeader;
import unlimited.util.ShortcutResolver;
import unlimited.util.StateModel;
import unlimited.util.TextFormat;
import unlimited.util.ToggleModel;

/**
 * Acts as its own listener for buttons, lists, mouse and clipboard, and initListeners makes it the
 * FTP event, transfer, status and progress listener too, so every callback in this class runs on
 * this one instance.
 */
public class UUploadCart extends FtpSession2 implements ActionListener, MouseListener, MouseMotionListener, ItemListener, ClipboardOwner {

	String appVersion = "U-Upload Cart 1.2.2 11/26/2004 1421";
	String unregisteredNotice = "Un-registered for non-commercial use only.";
	/**
	 * The closing year is formatted from the clock when the applet object is built, so the notice
	 * always shows the current year.
	 */
	String copyrightNotice = "Copyright \u00A9 2001 - " + (new SimpleDateFormat("yyyy")).format(new Date()) + " Sample Vendor Ltd.";

	/**
	 * Stays empty in this class; jbInit and the mouse enter and exit handlers push it to the
	 * browser status bar, replacing whatever the page showed there.
	 */
	String statusMessage = "";
	/**
	 * Filled lazily by initClipboard from a component's toolkit, and left null if that toolkit is
	 * null; getClipboardFiles and copyToClipboard both dereference it.
	 */
	Clipboard clipboard;

	// view
	StatusDialog busyDialog = null;
	/**
	 * Holds the local directory state, the size and count caches and the FTP connection;
	 * UploadTask reaches the same instance through owner.core.
	 */
	ZipCart core = new ZipCart();
	/**
	 * Set by showProgressDialog; update compares each notifying model with it to detect the end of
	 * a transfer.
	 */
	StateModel transferTask = null;
	/**
	 * Replaced by each doConnect, and again by update with whatever ConnectTask reports.
	 */
	FtpSession3.ConnectTask connection = null;
	/**
	 * Most recent add or add-all task; add and addAll overwrite it, and update points it at the
	 * task that notified.
	 */
	UploadTask addTask = null;

	/**
	 * Set in init when any accepted license key validates. An unlicensed copy can still upload
	 * from the button, because the button passes bypassLicense to startUpload, but upload() is
	 * refused.
	 */
	boolean licensed = false;
	/**
	 * This and accepted both become false only when checkFileAccess fails in init, which sends
	 * start into its rejection branch instead of the normal setup.
	 */
	boolean signedApproved = true;
	boolean accepted = true;
	boolean showDialogs = true;
	/**
	 * Read from SHOWINTERFACE; a licensed copy with this false shows no main panel, but an
	 * unlicensed copy always shows it.
	 */
	boolean showInterface;

	Button uploadButton = null;
	TooltipCanvas addButton = null;
	TooltipCanvas removeButton = null;
	TooltipCanvas addAllButton = null;
	TooltipCanvas removeAllButton = null;
	TooltipCanvas helpButton = null;

	Label statusLabel = null;
	TooltipCanvas cdUpButton = null;

	/**
	 * When true, transferFiles packs the cart into one zip under the temp directory, named by
	 * zipFilename, instead of scanning the files, and update deletes that zip once the transfer
	 * task stops. zipPathInfo is passed through to createZip.
	 */
	boolean autoZip = false;
	String zipFilename = "";
	boolean zipPathInfo = false;
	String fileDialogTitle = "";
	/**
	 * Accumulated by display without separators; sent with sendLogs only after a transfer that was
	 * not cancelled, and emptied by reset and jbInit.
	 */
	String log = "";
	/**
	 * callURL returns without doing anything while this is empty; with sendFilenamesOnly, an empty
	 * value also makes the upload action reset the view at once.
	 */
	String callUrlAfterTransfer = "";
	String callUrlTarget = "_self";

	/**
	 * Each redirect method resets the view first and then opens its URL in the paired target; an
	 * empty URL makes it return false without opening anything.
	 */
	String transferErrorUrl = "";
	String transferErrorTarget = "_self";
	String transferCancelUrl = "";
	String transferCancelTarget = "_self";
	String otherErrorUrl = "";
	String otherErrorTarget = "_self";
	/**
	 * Read from rejectpermissionurl only when file access is refused; start opens it in _self, or
	 * shows an error dialog when it is empty.
	 */
	String rejectUrl = "";

	/**
	 * Each color field is parsed by parseColor from an r,g,b parameter in jbInit; the label and
	 * message backgrounds default to the BGCOLOR text.
	 */
	public Color drivesForegroundColor;
	public Color drivesBackgroundColor;

	public Color buttonForeColor;
	public Color buttonBackColor;

	public Color labelForeground;
	public Color labelBackground;

	public Color messageForeground;
	public Color messageBackground;

	public Color background;

	/**
	 * When false, showConfirmMultiple answers 0 without asking; only the confirmOverwrite
	 * parameter turns the dialog on.
	 */
	boolean confirmOverwrite = false;
	/**
	 * When true, showConfirmResume answers 0 without a dialog; nothing in this class sets it.
	 */
	boolean autoResume = false;
	String createDirectoryOnStartup = "";
	String siteName = "";
	/**
	 * Key from the ek parameter, used with FtpSession2.decode only when encrypt is true.
	 */
	String encryptionKey = "";
	/**
	 * When true, update fires a synthetic UPLOAD action as soon as an add finishes without cancel
	 * and leaves at least one cart item.
	 */
	boolean autoUpload = false;
	/**
	 * Filled in jbInit from filesetrename, split on semicolons with each token trimmed; an empty
	 * parameter leaves it empty.
	 */
	Vector renameFilters = new Vector();
	String uploadFieldName = "#uploadedfile#";
	boolean encrypt = false;
	int fileCounter = 0;
	/**
	 * Sized to 165 by 25 in jbInit and stacked under the progress labels by getProgressPanel.
	 */
	Canvas progressCanvas = new Canvas();
	/**
	 * From showascbin, compared case-sensitively, so only the exact text true keeps it on; the
	 * MacBinary checkbox appears only while it is on.
	 */
	boolean asciiBinary = true;
	FileListPanel localTree;
	ScrollContainer localList = null;
	TextField localPathField = null;
	Choice driveChoice;
	Label connectingLabel;
	Label emptyLabel;
	Label countLabel;
	Label previewTitleLabel;
	Label progressTitleLabel;
	Label cartLabel;
	Label fileInfoLabel;
	Label localLabel;
	WrappedText instructionsPanel;
	Panel northPanel;
	TooltipCanvas previewImageCanvas = null;
	/**
	 * Shared working image: itemStateChanged sets it for the preview canvas, UploadTask sets it as
	 * the icon of the row it is about to add, and drawImage and addToCart both read it, so the
	 * last writer decides what is drawn.
	 */
	Image previewImage = null;
	String localFileNames = "";
	boolean showPreview = true;
	/**
	 * sendFilenames returns at once while this is empty; a relative value is prefixed with the
	 * code base and written back, so the prefix is applied only once.
	 */
	String postUrl = "";
	ItemList cartList;
	ScrollContainer cartScrollPane = null;
	Panel unusedPanel = null;
	Panel spacerPanel = null;
	Panel middlePanel = null;
	Panel rightPanel = null;
	Panel leftPanel = null;
	Panel previewPanel = null;
	Panel progressPanel = null;
	Panel buttonPanel = null;
	Panel statusPanel = null;
	WrappedText placeholderLabel = new WrappedText("", 0.5f, 0.5f);
	boolean showLocalBar = true;
	boolean showFileInfoBar = false;
	/**
	 * Both limits are replaced in jbInit from maxfiles and maxsize, whose defaults there are 1000
	 * and 1778384896 bytes; a parse failure falls back to those same defaults.
	 */
	int maxFiles = 1000;
	long maxSize = 100 * 1048576L;
	int resetState = 1;
	/**
	 * 1 for data mode, 3 when MODE is macbin; getMode ignores this field and reads the checkbox,
	 * whose starting state comes from it.
	 */
	int mode;
	Image multiImage = null;
	Checkbox macBinCheckbox = null;

	/**
	 * Set while an add or an upload is in progress. UploadTask checks and sets it under a lock on
	 * the applet, so a second add started meanwhile returns at once; the garbage-collection thread
	 * in start collects only while it is set.
	 */
	boolean busy = false;
	/**
	 * Cleared by stop; the garbage-collection thread in start leaves its loop on its first idle
	 * check after that.
	 */
	boolean running = false;
	String hostName, userName, password, remoteDir, localDir;
	int port;
	boolean passive;
	/**
	 * initListeners points all four at this applet.
	 */
	FtpView eventHandler, transferListener, statusListener, progressListener;

	Image previewIcon = null;
	Image fileFolderIcon = null;
	Image fileIcon = null;
	Image folderIcon = null;

	/**
	 * Semicolon-terminated file list saved by startUpload; callURL derives baseDir from it.
	 */
	String localPaths = "";
	boolean deleteOnCancel = true;
	/**
	 * From maintainpathinfo, default true; start sets core's flat mode to its inverse, and while
	 * it is true getCartNames sends item names instead of expanded file names.
	 */
	boolean maintainPathInfo = false;
	/**
	 * When true, the upload action posts the names and calls the callback URL without any FTP
	 * transfer.
	 */
	boolean sendFilenamesOnly = false;
	boolean unusedFlag = true;

	/**
	 * Drag state: mouseDragged sets dragging and dragPoint and creates the 24x24 no-drop window on
	 * demand; a DROP action clears dragging and disposes the window.
	 */
	boolean dragging = false;
	Point dragPoint = new Point();
	Window dragWindow = null;
	/**
	 * Both are captured when the upload action fires; callURL and sendFilenames send totalSize,
	 * and sendFilenames posts the filename list.
	 */
	long totalSize = 0L;
	String uploadFilenames = "";

	/**
	 * Placed after every name in the f value posted by sendFilenames and between names in
	 * getCartNames; it is not URL-encoded.
	 */
	String delimiter = "#,#";

	boolean unusedFlag2 = false;
	TooltipWindow unusedHandler = null;
	/**
	 * Normalised in jbInit to exactly NORTH or SOUTH, because the layout methods compare it with
	 * equals.
	 */
	String uploadButtonLocation = "NORTH";
	/**
	 * When true, sendFilenames strips everything up to the last separator from each posted path.
	 */
	boolean removePaths = false;
	/**
	 * When true, a single-file add puts the path in the cart even if the cart already contains it.
	 */
	boolean forceSelect = false;

/**
 * Setting running false lets the garbage-collection thread leave its loop once nothing is busy;
 * the connection is closed before the optional cache clear and destroy.
 */
public void stop() {
	running = false;
	doDisconnect();
	if (isMacClassic()) core.clearMrjCache();
	if (isEmbedded()) destroy();
}

public void start() {
	// For connection modes other than 2 and 3 (what init picks for isSunJvm and isApple),
	// PolicyEngine is asked for network, file, property, exec and UI permissions before any
	// privileged work; the same block opens the other privileged methods below.
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	if (accepted) {
		core.setLicensed(licensed);
		// LOCALDIR keywords map to start directories: HOME to 1, DESKTOP to 0 and ROOT to 2, and
		// any other text is taken as a path, so LOCALDIR=DESKTOP calls changeToStartDir(0).
		// localDir is only set in jbInit, so this needs init to have reached it.
		if (localDir.equals("HOME"))
			core.changeToStartDir(1);
		else if (localDir.equals("DESKTOP"))
			core.changeToStartDir(0);
		else if (localDir.equals("ROOT"))
			core.changeToStartDir(2);
		else
			core.changeLocalDir(localDir);
		System.out.println("Starting " + appVersion + " on " + core.getOsName());
		System.out.println("Executing with " + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));
		// Flat mode is the inverse of maintainpathinfo.
		core.setFlatMode(!maintainPathInfo);
		core.setDeleteOnCancel(deleteOnCancel);
		refreshLocal();
		running = true;
		new VolumeWatcher(this).start();
		if (isMicrosoftJvm() || isNetscape()) {
			running = true;
			// Background thread that triggers garbage collection while busy, until the applet stops
			new Thread() {
				public void run() {
					// The sleep time is free memory in bytes times 0.6667, taken as milliseconds,
					// so 3,000,000 free bytes gives a pause of about 2,000,000 ms. Each wake
					// collects if busy and otherwise quits once running is false; any exception
					// ends the thread silently.
					try { while(true) { this.sleep((int)(Runtime.getRuntime().freeMemory() * .6667)); if (busy) Runtime.getRuntime().gc(); else if (!running) break; } } catch (Exception e) {}
				}
			}.start();
		}
		// previewImage is still null here, so this draws the empty frame with Preview Unavailable.
		if (showPreview) drawImage(null);
		core.setParentFrame(getParentFrame());
		core.setStatusListener(statusListener);
		core.setProgressListener(progressListener);
		// Upload stays disabled until an add leaves items in the cart; UploadTask.run enables it.
		uploadButton.setEnabled(false);
		validate();
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	} else {
		// Only reached when checkFileAccess failed in init, since that is the one place accepted
		// is cleared.
		if (!signedApproved ) {
			if (!rejectUrl.equals("")) {
				 openUrlInTarget(rejectUrl, "_self");
			} else {
				showMessageDialog("Error", "Signed applet rejected by user.");
			}
		}
	}
}

public void init() {
	// A Boolean built from a string is true only for true in any letter case, so debug=yes stays
	// off.
	debugMode = new Boolean(this.getParameterOrDefault("debug", "false"));
	setBackground(parseColor(this.getParameterOrDefault("BGCOLOR", "255,255,255")));
	show();
	// The VM test picks the connection mode: isSunJvm gives 2, isApple 3, isMicrosoftJvm 1 and
	// isNetscape 0, and the first match wins.
	if (isSunJvm()) {
		core.setConnectionMode(2);
	} else if (isApple()) {
		core.setConnectionMode(3);
	} else if (isMicrosoftJvm()) {
		core.setConnectionMode(1);
	} else if (isNetscape()) {
		core.setConnectionMode(0);
	}
	// A valid key for UUPLOADCART or any Forms* product code marks the applet licensed. Unlicensed
	// copies always show the version and notice banners and the main panel.
	licensed = validateLicense("UUPLOADCART");
	// A Forms key also calls core.setLicensed and setRegistered here; with a UUPLOADCART key, core
	// is told in start instead.
	if (!licensed &&
		 (validateLicense("FormsAdvanced") || validateLicense("FormsIntermediate") || validateLicense("FormsBasic"))) {
		core.setLicensed(true);
		setRegistered(true);
		licensed = true;
	}

	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	// When file access is refused jbInit is skipped, so no parameters are read and no components
	// exist; start then only handles the rejection.
	if (!checkFileAccess()) {
		rejectUrl = getParameterOrDefault("rejectpermissionurl", "");
		signedApproved = false;
		accepted = false;
	} else {
		// The Microsoft VM's build is checked before jbInit, which reads parameters and builds the
		// components.
		if (core.getConnectionMode() == 1) checkMicrosoftVm();
		jbInit();
	}
}

/**
 * Reads every applet parameter into fields and core settings, then builds each component and lays
 * out the applet; the panel builders below are called only from its end.
 */
public void jbInit() {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	log = "";
	// The application directory is the user's home, which is also the default for LOCALDIR below.
	core.setAppDir(System.getProperty("user.home"));
	core.setFileSeparator(System.getProperty("file.separator"));
	core.setOsName(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
	core.loadSettings();
	core.clearSession();
	core.setEventListener(this);
	core.setShowLocalFiles(true);
	fileFolderIcon = loadImage("/images/filefolder.gif");
	previewIcon = loadImage("/images/fileprev.gif");
	fileIcon = loadImage("/images/file.gif");
	folderIcon = loadImage("/images/folder.gif");
	initSession();
	core.setDebugFlag(debugMode);
	core.setShowHost(showServerName);
	core.setMaxRetries(maxRetries);
	core.setRetryDelay(retryWaitMillis);
	userName = getParameterOrDefault("USER", "");
	password = getParameterOrDefault("PASS", "");
	hostName = getParameterOrDefault("SERVER", "");
	remoteDir = getParameterOrDefault("REMOTEDIR", "");
	localDir = getParameterOrDefault("LOCALDIR", core.getAppDir());
	// Each numeric parameter falls back to its default when it does not parse, so PORT=abc gives
	// 21 and maxsize=10MB gives 1778384896.
	try { port = Integer.parseInt(getParameterOrDefault("PORT", "21")); } catch (Exception e) { port = 21; }
	try { maxFiles = Integer.parseInt(getParameterOrDefault("maxfiles", "1000")); } catch (Exception e) { maxFiles = 1000; }
	try { maxSize = Long.parseLong(getParameterOrDefault("maxsize", "1778384896")); } catch (Exception e) { maxSize = 1778384896L; }
	// Any PASSIVE value other than true, in any case, selects active mode; a missing parameter
	// means passive.
	if (getParameterOrDefault("PASSIVE", "true").equalsIgnoreCase("true")) {
		passive = true;
	} else {
		passive = false;
	}
	if (getParameterOrDefault("SHOWINTERFACE", "true").equalsIgnoreCase("true")) {
		showInterface = true;
	} else {
		showInterface = false;
	}
	String backgroundParameter = getParameterOrDefault("BGCOLOR", "255,255,255");
	background = parseColor(backgroundParameter);
	drivesForegroundColor = parseColor(getParameterOrDefault("drivesForegroundColor", "0,0,0"));
	drivesBackgroundColor = parseColor(getParameterOrDefault("drivesBackgroundColor", "255,255,255"));
	buttonForeColor = parseColor(getParameterOrDefault("buttonForeground", "0,0,0"));
	buttonBackColor = parseColor(getParameterOrDefault("buttonBackground", "200,200,200"));
	labelForeground = parseColor(getParameterOrDefault("labelForeground", "0,0,0"));
	labelBackground = parseColor(getParameterOrDefault("labelBackground", backgroundParameter));
	messageForeground = parseColor(getParameterOrDefault("messageForeground", "0,0,0"));
	messageBackground = parseColor(getParameterOrDefault("messageBackground", backgroundParameter));
	core.setRenamePattern(getParameterOrDefault("siteCommandStor", ""));
	if (getParameterOrDefault("showdialogs", "true").equalsIgnoreCase("true")) {
		showDialogs = true;
	} else {
		showDialogs = false;
	}
	if (getParameterOrDefault("showascbin", "true").equals("true")) {
		asciiBinary = true;
	} else {
		asciiBinary = false;
	}
	// These three flags parse through Boolean, so only true in any case turns them on.
	removePaths = new Boolean(getParameterOrDefault("removePathsFromPostData", "false")).booleanValue();
	core.setAccentStripping(new Boolean(getParameterOrDefault("removeAccentsAndQuotes", "false")).booleanValue());
	core.setSpacesToUnderscore(new Boolean(getParameterOrDefault("removeSpaces", "false")).booleanValue());
	// Only macbin, in any case, switches to mode 3; every other MODE value keeps data mode 1.
	String modeParameter = getParameterOrDefault("MODE", "data");
	mode = 1;
	if (modeParameter.equalsIgnoreCase("macbin")) {
		mode = 3;
		System.out.println("Switching to MacBinary mode...");
		autoZip = false;
	}
	if (getParameterOrDefault("confirmOverwrite", "false").equalsIgnoreCase("true")) {
		confirmOverwrite = true;
	} else {
		confirmOverwrite = false;
	}
	showLocalBar = new Boolean(getParameterOrDefault("showlocaladdressbar", "true")).booleanValue();
	showPreview = new Boolean(getParameterOrDefault("showpreview", "true")).booleanValue();
	delimiter = getParameterOrDefault("delimiter", "#,#");
	siteName = getParameterOrDefault("site", "");
	encryptionKey = getParameterOrDefault("ek", "");
	// The file dialog title comes from the properties bundle, not from a parameter.
	fileDialogTitle = getProperties().getProperty("FILEDIALOG.TITLE");
	callUrlAfterTransfer = getParameterOrDefault("callurlaftertransfer", "");
	callUrlTarget = getParameterOrDefault("callurlaftertransfertarget", "_self");
	transferErrorUrl = getParameterOrDefault("transfererrorurl", "");
	transferErrorTarget = getParameterOrDefault("transfererrorurltarget", "_self");
	transferCancelUrl = getParameterOrDefault("transfercancelurl", "");
	transferCancelTarget = getParameterOrDefault("transfercancelurltarget", "_self");
	otherErrorUrl = getParameterOrDefault("othererrorurl", "");
	otherErrorTarget = getParameterOrDefault("othererrorurltarget", "_self");
	postUrl = getParameterOrDefault("posturl", "");
	// maintainpathinfo defaults to true, unlike the flags around it.
	maintainPathInfo = new Boolean(getParameterOrDefault("maintainpathinfo", "true")).booleanValue();
	deleteOnCancel = new Boolean(getParameterOrDefault("deletefilesoncancel", "false")).booleanValue();
	sendFilenamesOnly = new Boolean(getParameterOrDefault("sendFilenamesOnly", "false")).booleanValue();
	zipFilename = getParameterOrDefault("zipFilename", "files.zip");
	autoZip = new Boolean(getParameterOrDefault("autoZip", "false")).booleanValue();
	zipPathInfo = new Boolean(getParameterOrDefault("zipPathInfo", "false")).booleanValue();
	// Socket linger and timeout fall back to -1 on a bad value; a bad connecttimeout leaves core's
	// own value untouched because its catch does nothing.
	try { core.setSoLinger(Integer.parseInt(getParameterOrDefault("solinger", "-1"))); } catch (Exception e) { core.setSoLinger(-1); }
	try { core.setSocketTimeout(Integer.parseInt(getParameterOrDefault("sotimeout", "-1"))); } catch (Exception e) { core.setSocketTimeout(-1); }
	try { core.setConnectTimeout(Integer.parseInt(getParameterOrDefault("connecttimeout", "20000"))); } catch (Exception e) {}
	uploadButtonLocation = getParameterOrDefault("uploadButtonLocation", "NORTH");
	// Anything other than north or south, in any case, becomes NORTH: south gives SOUTH, and left
	// gives NORTH.
	if (!uploadButtonLocation.toLowerCase().equals("north") && !uploadButtonLocation.toLowerCase().equals("south")) {
		uploadButtonLocation = "NORTH";
	} else if (uploadButtonLocation.toLowerCase().equals("south")) {
		uploadButtonLocation = "SOUTH";
	} else {
		uploadButtonLocation = "NORTH";
	}
	// initListeners must come first: it fills transferListener and eventHandler, which would still
	// be null when passed to core on the next two lines.
	initListeners();
	core.setTransferListener(transferListener);
	core.setEventListener(eventHandler);
	// Labels use bold Dialog 12, except on a Mac VM, where the weight is plain.
	int fontStyle = Font.BOLD;
	if (core.isMacJvm())
		fontStyle = Font.PLAIN;
	Font font = new Font("Dialog", fontStyle, 12);
	instructionsPanel = new WrappedText(getProperties().getProperty("LABEL.INSTRUCTIONS"), 0.0f, 0.0f);
	instructionsPanel.setSize(140, 100);
	instructionsPanel.setForeground(messageForeground);
	instructionsPanel.setBackground(messageBackground);
	addButton = new TooltipCanvas(loadImage("/images/navigate_right.gif"), this);
	addButton.setTooltipText(getProperties().getProperty("TOOLTIP.ADD"));
	addButton.setTooltipEnabled(true);
	addButton.addMouseListener(this);
	removeButton = new TooltipCanvas(loadImage("/images/navigate_left.gif"), this);
	removeButton.setTooltipText(getProperties().getProperty("TOOLTIP.REMOVE"));
	removeButton.setTooltipEnabled(true);
	removeButton.addMouseListener(this);
	addAllButton = new TooltipCanvas(loadImage("/images/navigate_right2.gif"), this);
	addAllButton.setTooltipText(getProperties().getProperty("TOOLTIP.ADDALL"));
	addAllButton.setTooltipEnabled(true);
	addAllButton.addMouseListener(this);
	removeAllButton = new TooltipCanvas(loadImage("/images/navigate_left2.gif"), this);
	removeAllButton.setTooltipText(getProperties().getProperty("TOOLTIP.REMOVEALL"));
	removeAllButton.setTooltipEnabled(true);
	removeAllButton.addMouseListener(this);
	helpButton = new TooltipCanvas(loadImage("/images/help2.gif"), this);
	helpButton.setTooltipText(getProperties().getProperty("TOOLTIP.HELP"));
	helpButton.setTooltipEnabled(true);
	helpButton.addMouseListener(this);
	northPanel = new Panel(new BorderLayout(0, 5));
	northPanel.add(instructionsPanel, "Center");
	northPanel.add(new Label(), "East");
	northPanel.add(new Label(), "West");
	uploadButton = new Button(getProperties().getProperty("BUTTON.STARTUPLOAD"));
	// On Mac OS the upload button takes the applet background instead of buttonBackground.
	if (core.isMacOs())
		uploadButton.setBackground(background);
	else
		uploadButton.setBackground(buttonBackColor);
	uploadButton.setForeground(buttonForeColor);
	// The trailing spaces widen the label's preferred size, so longer status text fits later.
	statusLabel = new Label(getProperties().getProperty("MESSAGE.IDLE") + "                           ");
	String renameFilterList = getParameterOrDefault("filesetrename", "");
	if (!renameFilterList.equals("")) {
		for (StringTokenizer stringtokenizer = new StringTokenizer(renameFilterList, ";"); stringtokenizer.hasMoreTokens(); renameFilters.addElement(stringtokenizer.nextToken().trim()));
	}
	if (getParameterOrDefault("encrypt", "false").equals("true"))
		encrypt = true;
	else
		encrypt = false;
	checkDriveSupport();
	if (getParameterOrDefault("showFileInfoBar", "false").equalsIgnoreCase("true"))
		showFileInfoBar = true;
	else
		showFileInfoBar = false;
	// Extensions are split on commas and trimmed, so jpg, gif yields jpg and gif; an empty
	// parameter gives core an empty filter list.
	String extensionList = getParameterOrDefault("extensions", "");
	StringTokenizer extensionTokenizer = new StringTokenizer(extensionList, ",");
	Vector extensions = new Vector();
	while (extensionTokenizer.hasMoreTokens()) {
		extensions.addElement(extensionTokenizer.nextToken().trim());
	}
	core.setFileFilters(extensions);
	if (getParameterOrDefault("autoupload", "false").equalsIgnoreCase("true"))
		autoUpload = true;
	else
		autoUpload = false;
	createDirectoryOnStartup = getParameterOrDefault("createDirectoryOnStartup", "");
	core.setCreateDirectoryOnStartup(createDirectoryOnStartup);
	// The multiple-selection image is scaled to 48x48 with Image.SCALE_FAST.
	multiImage = loadImage(getParameterOrDefault("multiimage", "/images/multiple.gif")).getScaledInstance(48, 48, Image.SCALE_FAST);
	uploadButton.setActionCommand("UPLOAD");
	uploadButton.addActionListener(this);
	uploadButton.addMouseListener(this);
	progressCanvas.setSize(165, 25);
	localTree = new FileListPanel();
	localTree.applyProperties(getProperties());
	localTree.setFolderIcon(loadImage("/images/folder.gif"));
	localTree.setFileIcon(loadImage("/images/file.gif"));
	localTree.setSpecialFileIcon(loadImage("/images/link.gif"));
	localTree.setJpegIcon(loadImage("/images/jpg.gif"));
	localTree.setGifIcon(loadImage("/images/gif.gif"));
	localTree.setBmpIcon(loadImage("/images/bmp.gif"));
	localTree.setNetworkIcon(loadImage("/images/folderopen.gif"));
	if (core.isMacJvm())
		localTree.setSpecialIcon(loadImage("/images/finder.gif"));
	else
		localTree.setSpecialIcon(loadImage("/images/computer.gif"));
	localTree.setDriveIcon(loadImage("/images/harddisk.gif"));
	localTree.setDesktopIcon(loadImage("/images/desktop.gif"));
	localTree.setMyDocsIcon(loadImage("/images/folder_document.gif"));
	localTree.setHomeIcon(loadImage("/images/home.gif"));
	localTree.setFloppyIcon(loadImage("/images/diskdrive.gif"));
	localTree.setNetHoodIcon(loadImage("/images/network.gif"));
	localTree.setDropEnabled(true);
	localTree.setDragEnabled(true);
	localTree.setSeparator(core.getFileSeparator());
	if (core.isMacJvm())
		localTree.setRootLabel(getProperties().getProperty("LABEL.FINDER"));
	else
		localTree.setRootLabel(getProperties().getProperty("LABEL.MYCOMPUTER"));
	// The local list is a browse-only source: upload mode is on, and every file operation, sorting
	// and multi-select are off.
	localTree.setUploadMode(true);
	localTree.setDeleteEnabled(false);
	localTree.setRenameEnabled(false);
	localTree.setDownloadEnabled(false);
	localTree.setOpenEnabled(false);
	localTree.setChangeDirEnabled(false);
	localTree.setMakeDirEnabled(false);
	localTree.setDirInfoEnabled(false);
	localTree.setMultiSelect(false);
	localTree.setSortEnabled(false);
	localList = new ScrollContainer();
	localList.setBackground(Color.white);
	localList.addContent(localTree);
	// The list is told its scroll pane after being placed in it.
	localTree.setScrollPane(localList);
	localTree.addActionListener(this);
	localTree.addItemListener(this);
	localTree.addMouseMotionListener(this);
	localPathField = new TextField(12);
	localPathField.setBackground(Color.white);
	localPathField.addActionListener(this);
	fileInfoLabel = new Label("", Label.CENTER);
	String roots[] = core.getRoots();
	driveChoice = new Choice();
	driveChoice.setBackground(drivesBackgroundColor);
	driveChoice.setForeground(drivesForegroundColor);
	// The drive chooser is filled and wired only for Windows-style paths or a Mac VM;
	// getLocalStuff uses the same test, so elsewhere it stays empty and off screen.
	if (core.isWindowsPath() || core.isMacJvm()) {
		for (int j = 0; j < roots.length; j++)
			driveChoice.add(roots[j]);
		driveChoice.select(localPathField.getText());
		driveChoice.addItemListener(this);
		driveChoice.addMouseListener(this);
	}
	localLabel = new Label(getProperties().getProperty("LABEL.MYCOMP"), Label.CENTER);
	localLabel.setFont(font);
	localLabel.setForeground(labelForeground);
	localLabel.setBackground(labelBackground);
	cdUpButton = new TooltipCanvas(loadImage("/images/folder_up.gif"), this);
	cdUpButton.setTooltipText(getProperties().getProperty("TOOLTIP.CDUP"));
	cdUpButton.setTooltipEnabled(true);
	cdUpButton.addMouseListener(this);
	cartList = new ItemList();
	cartList.setActionListener(this);
	// The clipboard is taken from the cart list's toolkit, so this must follow the list's
	// creation.
	initClipboard(cartList);
	cartList.addItemListener(this);
	cartList.addMouseMotionListener(this);
	cartScrollPane = new ScrollContainer();
	cartScrollPane.addContent(cartList);
	// The cart scrolls 20 pixels per arrow step.
	cartScrollPane.getVAdjustable().setUnitIncrement(20);
	cartLabel = new Label(getProperties().getProperty("LABEL.UPLOADLIST"), Label.CENTER);
	cartLabel.setFont(font);
	cartLabel.setForeground(labelForeground);
	cartLabel.setBackground(labelBackground);
	previewImageCanvas = new TooltipCanvas();
	previewImageCanvas.setBackground(new Color(255, 255, 255));
	// The checkbox starts checked only when MODE was macbin; getMode reads its state later.
	macBinCheckbox = new Checkbox(getProperties().getProperty("LABEL.USEMACBIN"), mode == 3);
	macBinCheckbox.setForeground(messageForeground);
	previewTitleLabel = new Label(getProperties().getProperty("LABEL.SELECTIONPREVIEW"), Label.CENTER);
	previewTitleLabel.setFont(font);
	previewTitleLabel.setForeground(labelForeground);
	previewTitleLabel.setBackground(labelBackground);
	previewPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
	previewPanel.add(previewImageCanvas);
	countLabel = new Label("", Label.CENTER);
	countLabel.setForeground(messageForeground);
	countLabel.setBackground(messageBackground);
	countLabel.setFont(font);
	connectingLabel = new Label("", Label.CENTER);
	connectingLabel.setFont(font);
	connectingLabel.setForeground(messageForeground);
	connectingLabel.setBackground(messageBackground);
	progressTitleLabel = new Label("", Label.CENTER);
	progressTitleLabel.setForeground(messageForeground);
	progressTitleLabel.setBackground(messageBackground);
	progressTitleLabel.setFont(font);
	emptyLabel = new Label("", Label.CENTER);
	// Unlicensed copies show the version label at the top, the notice at the bottom and always the
	// main panel; licensed ones show the main panel only when showInterface is true.
	Component versionLabel = new Label(appVersion);
	versionLabel.addMouseListener(this);
	versionLabel.setFont(new Font("Times New Roman", Font.BOLD, 14));
	versionLabel.setBackground(Color.white);
	Component noticeLabel = new Label(unregisteredNotice);
	noticeLabel.addMouseListener(this);
	noticeLabel.setFont(new Font("Times New Roman", Font.ITALIC, 10));
	noticeLabel.setBackground(Color.white);
	setLayout(new BorderLayout());
	if (!licensed) add(versionLabel, "North");
	if (showInterface || !licensed) add(getMainPanel(), "Center");
	if (!licensed) add(noticeLabel, "South");
	// Empty labels on the east and west act as side margins.
	add(new Label(), "East");
	add(new Label(), "West");
    getAppletContext().showStatus(statusMessage);
    addMouseListener(this);
}

/**
 * Lays out three columns on a grid: the local browser at column 0 with weight 1; the arrow buttons
 * at column 1 with no fill or weight, so they keep their size; and the cart side at columns 2 and
 * 3, spanning three rows with weight 1. The builders reuse the shared component fields, and AWT
 * moves a component when it is added to a second container, so this panel should be built once.
 */
public Panel getMainPanel() {
	Panel mainPanel = new Panel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.gridwidth = 1;
	constraints.gridheight = 1;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new Insets(5, 5, 5, 5);
	constraints.ipadx = 0;
	constraints.ipady = 0;
	mainPanel.add(getLeftPanel(), constraints);
	constraints.gridx = 1;
	constraints.gridy = 0;
	constraints.gridwidth = 1;
	constraints.gridheight = 2;
	constraints.weightx = 0.0;
	constraints.weighty = 0.0;
	constraints.fill = GridBagConstraints.NONE;
	constraints.insets = new Insets(0, 0, 0, 0);
	constraints.ipadx = 0;
	constraints.ipady = 0;
	mainPanel.add(getMiddlePanel(), constraints);
	constraints.gridx = 2;
	constraints.gridy = 0;
	constraints.gridwidth = 2;
	constraints.gridheight = 3;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new Insets(5, 5, 5, 5);
	constraints.ipadx = 0;
	constraints.ipady = 0;
	mainPanel.add(getRightPanel(), constraints);
	return mainPanel;
}

/**
 * Without showLocalBar only the heading label is shown. Otherwise the path field sits in a grid
 * with horizontal fill and weight 1, so it stretches between the drive chooser and the up button.
 */
public Panel getLocalStuff() {
	Panel localStuff = new Panel(new BorderLayout());
	localStuff.add(localLabel, "North");
	if (showLocalBar) {
	    if (core.isWindowsPath() || core.isMacJvm()) localStuff.add(driveChoice, "West");
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		Panel addressBar = new Panel(new GridBagLayout());
		addressBar.add(localPathField, c);
		localStuff.add(addressBar, "Center");
		Panel p = new Panel(new FlowLayout(FlowLayout.CENTER));
		p.add(cdUpButton);
		localStuff.add(p, "East");
	}
	return localStuff;
}

public Panel getLeftPanel() {
	Panel leftPanel = new Panel(new BorderLayout());
	leftPanel.add(getLocalStuff(), "North");
	leftPanel.add(localList, "Center");
	if (showFileInfoBar) leftPanel.add(fileInfoLabel, "South");
	return leftPanel;
}

public Panel getMiddlePanel() {
	Panel middlePanel = new Panel(new StackLayout(15));
	middlePanel.add(addButton);
	middlePanel.add(addAllButton);
	middlePanel.add(removeButton);
	middlePanel.add(removeAllButton);
	return middlePanel;
}

public Panel getRightTopPanel() {
	Panel rightTopPanel = new Panel(new BorderLayout());
	rightTopPanel.add(getPreviewAndButtonsPanel(), "Center");
	return rightTopPanel;
}

/**
 * With NORTH the buttons sit in the centre and the preview, if shown, to their west; with SOUTH
 * only the preview is placed here, and getRightPanel puts the buttons below the cart.
 */
public Panel getPreviewAndButtonsPanel() {
	Panel previewAndButtonsPanel = new Panel(new BorderLayout());
	if (uploadButtonLocation.equals("NORTH")) {
		previewAndButtonsPanel.add(getUploadHelpButtonPanel(), "Center");
		if (showPreview) previewAndButtonsPanel.add(getPreviewPanel(), "West");
	} else {
		if (showPreview) previewAndButtonsPanel.add(getPreviewPanel(), "Center");
	}
	return previewAndButtonsPanel;
}

public Panel getStatusMessagePanel() {
	Panel statusMessagePanel = new Panel(new BorderLayout());
	return statusMessagePanel;
}

public Panel getPreviewPanel() {
	Panel previewPanel2 = new Panel(new BorderLayout());
	previewPanel2.add(previewTitleLabel, "North");
	previewPanel2.add(previewPanel, "Center");
	return previewPanel2;
}

public Panel getProgressPanel() {
	Panel progressPanel2 = new Panel(new StackLayout());
	progressPanel2.add(progressTitleLabel);
	progressPanel2.add(countLabel);
	progressPanel2.add(connectingLabel);
	progressPanel2.add(progressCanvas);
	return progressPanel2;
}

/**
 * Two layouts. When the preview is hidden or the buttons sit at the bottom, help and a stack
 * holding the upload button share one centred row with 20-pixel gaps; beside a NORTH preview they
 * are stacked vertically between blank labels. The MacBinary checkbox is added only on a Mac VM
 * where isMacOsXAtLeast102 is false and asciiBinary is on.
 */
public Panel getUploadHelpButtonPanel() {
	Panel uploadHelpButtonPanel = new Panel();
	if (!showPreview || !uploadButtonLocation.equals("NORTH")) {
		uploadHelpButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 0));
		Panel p = new Panel(new StackLayout());
		uploadHelpButtonPanel.add(helpButton);
		if (core.isMacJvm() && !core.isMacOsXAtLeast102() && asciiBinary) p.add(macBinCheckbox);
		p.add(uploadButton);
		uploadHelpButtonPanel.add(p);
	} else {
		uploadHelpButtonPanel.setLayout(new StackLayout());
		if (showPreview) uploadHelpButtonPanel.add(new Label(""));
		Container helpPanel = new Panel(new FlowLayout());
		helpPanel.add(helpButton);
		uploadHelpButtonPanel.add(helpPanel);
		if (core.isMacJvm() && !core.isMacOsXAtLeast102() && asciiBinary) uploadHelpButtonPanel.add(macBinCheckbox);
		Container uploadPanel = new Panel(new FlowLayout());
		uploadPanel.add(uploadButton);
		uploadHelpButtonPanel.add(uploadPanel);
		if (showPreview) uploadHelpButtonPanel.add(new Label(""));
	}
	return uploadHelpButtonPanel;
}

/**
 * The upload and help buttons appear here only for SOUTH; for NORTH they are inside the top panel.
 */
public Panel getRightPanel() {
	Panel rightPanel2 = new Panel(new BorderLayout());
	rightPanel2.add(getRightTopPanel(), "North");
	rightPanel2.add(getCartPanel(), "Center");
	if (uploadButtonLocation.equals("SOUTH")) rightPanel2.add(getUploadHelpButtonPanel(), "South");
	return rightPanel2;
}

public Panel getCartPanel() {
	Panel cartPanel = new Panel(new BorderLayout());
	cartPanel.add(cartScrollPane, "Center");
	cartPanel.add(cartLabel, "North");
	return cartPanel;
}

/**
 * Checks the settings in a fixed order (user, password, host, port) and shows the first failing
 * check as an error dialog without connecting. On success it clears the session, sets host, port,
 * passive mode and start directory, and disables the four cart buttons until reset. It then starts
 * the login and observes the returned ConnectTask, so update can begin the transfer.
 */
public void doConnect() {
   // A user with no password triggers a prompt first; if the prompt comes back empty, the next
   // check reports it.
   if (userName.compareTo("") != 0 && password.compareTo("") == 0) {
	   password = MessageBox.promptTextSession(this, getProperties().getProperty("DIALOG.PASSWORD.TITLE"),
	       getProperties().getProperty("DIALOG.PASSWORD.MESSAGE") + " ", true);
   }
   if (userName.compareTo("") == 0) {
	   MessageBox.showMessageSession(this, getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.CONFIG"));
   } else if (password.compareTo("") == 0) {
	   MessageBox.showMessageSession(this, getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.ENTERPASSWORD"));
   } else if (hostName.compareTo("") == 0) {
	   MessageBox.showMessageSession(this, getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.CONFIG"));
   } else if (port == 0) {
	   MessageBox.showMessageSession(this, getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.CONFIG"));
   } else {
		core.clearSession();
	   // With encrypt set, the host, user and password are each decoded with FtpSession2.decode and
	   // the ek parameter as key.
	   if (encrypt) {
	   		core.setHostName(FtpSession2.decode(hostName, encryptionKey));
	   } else {
			core.setHostName(hostName);
	   }
	   core.setPort(port);
	   core.setPassiveMode(passive);
	   core.setStartDirSetting(remoteDir);
	   connectingLabel.setText(getProperties().getProperty("MESSAGE.CONNECTING") + "...");
	   addButton.setEnabled(false);
	   addAllButton.setEnabled(false);
	   removeButton.setEnabled(false);
	   removeAllButton.setEnabled(false);
	   if (encrypt) {
			connection = core.connectWithLogin(FtpSession2.decode(userName, encryptionKey), FtpSession2.decode(password, encryptionKey));
	   } else {
	   		connection = core.connectWithLogin(userName, password);
	   }
	   connection.addObserver(this);
   }
}

void initListeners() {
	// One instance plays all four roles, so jbInit can hand these fields to core.
	eventHandler = transferListener = statusListener = progressListener = this;
}

public void doDisconnect() {
   core.resetConnection();
}

/**
 * Handles FTP events.
 */
public void handleUFTPEvent(FtpEvent ftpEvent) {
   // Only progress events refresh the local listing; every other event type is ignored.
   if (ftpEvent.getType() == FtpEvent.EVENT_PROGRESS) {
	   refreshLocal();
   }
}

/**
 * Sets the wait cursor and runs every matching branch, since the checks are separate ifs rather
 * than else-ifs; resetCursor at the end restores the default.
 */
public void actionPerformed(ActionEvent event) {
	setCursor(new Cursor(Cursor.WAIT_CURSOR));
	// A drop from the local list adds files only when the drop point lies inside the cart's
	// on-screen rectangle; the no-drop window is disposed either way.
	if (event.getActionCommand().equals("DROP") && dragging) {
		if (dragWindow != null) {
			dragWindow.hide();
			dragWindow.setVisible(false);
			dragWindow.dispose();
			dragWindow = null;
		}
		if (new Rectangle(cartScrollPane.getLocationOnScreen(), new Dimension(cartScrollPane.getSize().width, cartScrollPane.getSize().height)).contains(localTree.getDropPoint())) add();
		dragging = false;
	}
	// PASTE only prints the clipboard's file list to the console; nothing is added.
	if (event.getActionCommand().equals("PASTE")) {
		System.out.println("PASTE: ");
		Vector files = getClipboardFiles();
		for (int i = 0; files != null && i < files.size(); i++) System.out.println(files.elementAt(i));
	}
	if (event.getSource() == addButton) {
			add();
	}
	if (event.getSource() == localPathField) {
		core.changeLocalDir(localPathField.getText());
		refreshLocal();
	}
	// The paths and total size are captured before either branch, so both FTP and name-only
	// uploads send the cart as it was when pressed. The name-only branch resets here only when
	// there is no callback URL.
	if (event.getActionCommand() == "UPLOAD") {
			uploadFilenames = getCartPaths();
			totalSize = core.getTotalSize(cartList.getAllItems());
			if (!sendFilenamesOnly) {
				startUpload(true);
			} else {
				sendFilenames();
				callURL();
				if (callUrlAfterTransfer.equals("")) reset();
			}
	}
	if (event.getActionCommand() == "REMOVE") {
		remove();
	}
	if (event.getActionCommand() == "CANCEL") {
		// "CANCEL" reaches the transfer task through setStopped(true). transferTask must already
		// exist; it is set by showProgressDialog.
		transferTask.setStopped(true);
	}
	// Any other action from the cart removes its selected items.
	if (event.getSource() == cartList && !event.getActionCommand().equals("PASTE")) {
		remove();
	}
	// The selected entry's label decides. DESKTOP, MYDOCS, HOME and NETHOOD switch to start
	// directories 0, 3, 1 and 4; a label starting with the separator is an absolute path; a label
	// ending with it is a subfolder; anything else is a file to add.
	if (event.getSource() == localTree && !event.getActionCommand().equals("DROP")) {
		String label = localTree.getLabel(localTree.getSelectedIndex());
		if (event.getActionCommand().equals("SELECTALL")) {
			localTree.selectAll();
		} else if (event.getActionCommand().equals("PROPERTIES")) {
			viewLocalFileProperties();
		} else if (label.equals("DESKTOP")) {
		   core.changeToStartDir(0);
		   if (core.isWindowsPath() || core.isMacJvm()) driveChoice.select(core.getLocalRootName());
		   refreshLocal();
		} else if (label.equals("MYDOCS")) {
			core.changeToStartDir(3);
			if (core.isWindowsPath() || core.isMacJvm()) driveChoice.select(core.getLocalRootName());
			refreshLocal();
		} else if (label.equals("HOME")) {
			core.changeToStartDir(1);
			if (core.isWindowsPath() || core.isMacJvm()) driveChoice.select(core.getLocalRootName());
			refreshLocal();
		} else if (label.equals("NETHOOD")) {
			core.changeToStartDir(4);
			if (core.isWindowsPath() || core.isMacJvm()) driveChoice.select(core.getLocalRootName());
			refreshLocal();
		} else if (label.startsWith(core.getFileSeparator())) {
			core.changeLocalDir(label);
			if (core.isWindowsPath() || core.isMacJvm()) driveChoice.select(core.getLocalRootName());
			refreshLocal();
		} else if (label.endsWith(core.getFileSeparator())) {
			// Both trailing separators are trimmed before joining, so path C:\data\ and label
			// pics\ become C:\data\pics.
			label = label.substring(0, label.length() - 1);
			String localPath = core.getLocalPath();
			if (localPath.endsWith(core.getFileSeparator())) {
				localPath = localPath.substring(0, localPath.length() - 1);
			}
			core.changeLocalDir(localPath + core.getFileSeparator() + label);
			refreshLocal();
		} else if (event.getActionCommand().equals("DROP")) {
		} else {
			add();
		}
	}
	this.resetCursor();
}

/**
 * The drag window is only hidden here and kept for reuse; only a DROP disposes it.
 */
public void resetCursor() {
	if (dragWindow != null) {
		dragWindow.hide();
		dragWindow.setVisible(false);
	}
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
}

/**
 * Handles three independent sources: a drive change, a local selection for the preview canvas, and
 * a local selection for the file info bar.
 */
public void itemStateChanged(ItemEvent itemevent) {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	String caption = null;
	if (itemevent.getItemSelectable() == driveChoice) {
		// A failed drive change puts the chooser back on the current root; only on Windows-style
		// paths is an error shown.
		if (core.changeToDrive(driveChoice.getSelectedItem())) {
			refreshLocal();
			localPathField.setText(core.getLocalPath());
		}
		else if (core.isWindowsPath()) {
			driveChoice.select(core.getLocalRootName());
			showMessageDialog(getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.DRIVE"));
		} else if (core.isMacJvm()) {
			driveChoice.select(core.getLocalRootName());
		}
	}
	// One selected entry picks its preview by extension; more than one shows the
	// multiple-selection image.
	if (itemevent.getSource() == localTree && showPreview) {
		if (previewImage != null) previewImage = null;
		Vector selection = localTree.getSelectedItems();
		if (selection.size() == 1) {
			String path = selection.elementAt(0).toString();
			boolean isFolder = false;
			if (path.endsWith(core.getFileSeparator())) isFolder = true;
			// Relative names are joined to the current local path before the file is opened.
			if (!path.startsWith(core.getFileSeparator())) path = core.getLocalPath() + core.getFileSeparator() + path;
			try {
				if (path.toLowerCase().endsWith(".bmp")) {
					BmpDecoder bmpdecoder = new BmpDecoder();
					try {
						bmpdecoder.load(new FileInputStream(path));
						MemoryImageSource memoryimagesource = bmpdecoder.createImageSource();
						// The decoded BMP is scaled to 78 pixels wide, and the -1 height keeps its
						// aspect ratio.
						previewImage = Toolkit.getDefaultToolkit().createImage(memoryimagesource).getScaledInstance(78, -1, Image.SCALE_FAST);
					} catch(Exception exception) {
						// An unreadable BMP leaves no preview image, so "Preview Unavailable" is
						// drawn.
						exception.printStackTrace();
					}
				} else if (path.toLowerCase().endsWith(".gif") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
					previewImage = getThumbnail(path, 78, 78);
				} else {
					if (isFolder) {
						previewImage = fileFolderIcon;
						waitForImage(previewImage);
					} else {
						previewImage = previewIcon;
						waitForImage(previewImage);
						caption = "Preview Unavailable";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// drawImage runs in finally, so the canvas is redrawn even when loading throws;
				// only a plain, non-image file sets the caption.
				drawImage(caption);
			}
		} else if (selection.size() > 1) {
			try {
				previewImage = multiImage;
				if (previewImage != null) {
					prepareImage(previewImage, this);
					MediaTracker mediatracker = new MediaTracker(this);
					mediatracker.addImage(previewImage, 0);
					try {
						setCursor(new Cursor(Cursor.WAIT_CURSOR));
						mediatracker.waitForID(0);
	                } catch(Exception exception2) {
	             	} finally {
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				drawImage(null);
			}
		}
	}
	// The info bar shows the first selected entry: its last path token, split on either slash, its
	// size in kilobytes and its modification time.
	if (itemevent.getItemSelectable() == localTree && showFileInfoBar) {
		Vector selected = localTree.getSelectedItems();
		if (selected.size() > 0) {
			String name = selected.elementAt(0).toString();
			if (!name.startsWith(core.getFileSeparator())) name = core.getLocalPath() + core.getFileSeparator() + name;
			String size = TextFormat.formatKilobytes(core.getLocalFileSize(name));
			Date date = core.getLocalModified(name);
			String modified = new SimpleDateFormat("MMM dd, yyyy, HH:mm").format(date);
			StringTokenizer stringtokenizer = new StringTokenizer(name, "\\/");
			while (stringtokenizer.hasMoreTokens()) {
				name = stringtokenizer.nextToken();
			}
			fileInfoLabel.setText(name + "   " + size + "   " + modified);
		}
	}

	this.resetCursor();
}

/**
 * The header gives the orientation: a wider image is scaled to the width and any other to the
 * height, with -1 keeping proportions, so a 400x200 GIF at 78x78 becomes 78x39. The call blocks
 * until the scaled image is loaded.
 */
public Image getThumbnail(String path, int width, int height) {
	Image image;
	Dimension dimension = getImageDimension(path);
	if (dimension.width > dimension.height) {
		image = getToolkit().getImage(path).getScaledInstance(width, -1, Image.SCALE_FAST);
	} else {
		image = getToolkit().getImage(path).getScaledInstance(-1, height, Image.SCALE_FAST);
	}
	waitForImage(image);
	return image;
}

/**
 * When the image exceeds the box in either direction, one side is set to the box size and the
 * other is scaled in proportion; smaller images keep their own size. A 200x100 image in an 80x80
 * box becomes 80x40, drawn at (0,20). The source is flushed after drawing.
 */
public Image getThumbnail(Image image, int maxWidth, int maxHeight) {
	waitForImage(image);
	Image image2 = createImage(maxWidth, maxHeight);
	Graphics g = image2.getGraphics();
	int width;
	int height;
	if (image.getWidth(this) > maxWidth || image.getHeight(this) > maxHeight) {
		if (Math.max(previewImage.getWidth(this), previewImage.getHeight(this)) == previewImage.getWidth(this)) {
			width = maxWidth;
			height = (int) ((double) maxWidth / (double) image.getWidth(this) * image.getHeight(this));
		} else {
			height = maxHeight;
			width = (int) ((double) maxHeight / (double) image.getHeight(this) * image.getWidth(this));
		}
	} else {
		height = image.getHeight(this);
		width = image.getWidth(this);
	}
	// Centre the scaled image inside the requested area
	g.drawImage(image, (maxWidth - width) / 2, (maxHeight - height) / 2, width, height, this);
	image.flush();
	image = null;
	return image2;
}

public void drawImage(String caption) {
	// createImage returns null until the applet is displayable, in which case nothing is drawn.
	Image image = createImage(100, 100);
	if (image != null) {
		Graphics g = image.getGraphics();
		g.setColor(new Color(255, 255, 255));
		g.clearRect(0, 0, 100, 100);
		g.setColor(messageForeground);
		g.drawRect(0, 0, 99, 99);
		if (previewImage != null) {
			// A 78x60 preview is drawn at (11,20) inside the 100-pixel frame.
			g.drawImage(previewImage, (100 - previewImage.getWidth(this)) / 2, (100 - previewImage.getHeight(this)) / 2, this);
			// The caption goes below the centred image, inside the 100-pixel canvas.
			if (caption != null) g.drawString(caption, 28, 95);
		} else {
			g.drawString("Preview Unavailable", 28, 55);
		}
		previewImageCanvas.setImage(image);
	}
}

/**
 * StringTokenizer skips empty tokens, so the trailing semicolon from getCartPaths is harmless. An
 * empty list returns true, which is why callers also test its length, and one missing path makes
 * the whole list fail.
 */
public boolean verifyFiles(String paths) {
	StringTokenizer stringtokenizer = new StringTokenizer(paths, ";");
	while (stringtokenizer.hasMoreTokens()) {
		if (!(new File(stringtokenizer.nextToken())).exists())
			return false;
	}
	return true;
}

/**
 * Blocks the calling thread under a wait cursor until the image is loaded; an interrupted wait is
 * ignored, and finally restores the default cursor.
 */
void waitForImage(Image image) {
	prepareImage(image, this);
	MediaTracker mediatracker = new MediaTracker(this);
	mediatracker.addImage(image, 0);
	try {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		mediatracker.waitForID(0);
	} catch(Exception exception1) {
	} finally {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
}


/**
 * With autoZip the cart goes into one zip under the temp directory, and a zip failure is printed
 * with no transfer started; otherwise core scans and uploads the files themselves.
 */
public void transferFiles(Vector vector) {
	if (autoZip) {
	   try {
		   core.createZip(core.getTempDir() + core.getFileSeparator() + zipFilename, zipPathInfo, vector);
	   } catch (Exception e) {
		   e.printStackTrace();
	    }
	} else {
		core.startUploadScan(vector);
	}
}

public void update(Observable observable, Object obj) {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	// A stopped transfer task means the transfer has ended. The temporary zip is deleted first.
	// Filenames are posted and the log saved only when the task was not cancelled, and the UI is
	// reset either way.
	if (observable == transferTask && transferTask.isStopped()) {
		hideBusyDialog();
		if (autoZip) new File(core.getTempDir() + core.getFileSeparator() + zipFilename).delete();
		if (!transferTask.isCancelled()) {
			sendFilenames();
			sendLogs(log);
		}
		reset();
	}
	// A successful connection disables the upload button and the cart, selects the cart's first
	// row, sends the site command and starts the transfer from the cart's expanded paths.
	if (observable instanceof FtpSession3.ConnectTask) {
		connection = (FtpSession3.ConnectTask) observable;
		if (connection.isConnected() && !connection.isFailed()) {
			uploadButton.setEnabled(false);
			System.out.println("Connection established, beginning transfer.");
			String paths = getCartPaths();
			cartList.clearSelection();
			cartList.selectIndex(0);
			cartList.setEnabled(false);
			// The site parameter is sent to the server as a raw command before any file moves.
			if (!siteName.equals("")) {
				core.executeCommand(siteName);
			}
			Vector vector = new Vector();
			for (StringTokenizer stringtokenizer = new StringTokenizer(paths, ";"); stringtokenizer.hasMoreTokens(); ) {
				vector.addElement(stringtokenizer.nextToken());
			}

			// If the files' common directory is not under the current local path, the local
			// directory moves there before the transfer starts.
			String commonPath = commonDirectory(vector);
			if (!commonPath.startsWith(core.getLocalPath())) {
				core.changeLocalDir(commonPath);
			}
			transferFiles(vector);
			// The connection is checked again after transferFiles, so a failure while starting
			// shows an error.
			if (connection.isFailed()) {
				statusLabel.setText(getProperties().getProperty("MESSAGE.ERROR") + ".");
			} else {
				statusLabel.setText(getProperties().getProperty("MESSAGE.TRANSFERRING") + "...");
			}
		} else if (connection.isConnected() && connection.isFailed()) {
			statusLabel.setText(getProperties().getProperty("MESSAGE.ERROR") + ".");
		}
	}
	// The task that reports is the one that runs; a refused second add never reports.
	if (observable instanceof UploadTask) {
		// A cancelled task only closes the busy dialog; a finished one may start the upload
		// through the same path as the button; a running one opens the busy dialog, which
		// showBusyDialog creates only once.
		addTask = (UploadTask) observable;
		if (addTask.isCancelled() || addTask.isFinished()) {
			hideBusyDialog();
			if (addTask.isCancelled()) {
			} else if (autoUpload && cartList.getItemCount() > 0) {
				actionPerformed(new ActionEvent(uploadButton, ActionEvent.ACTION_PERFORMED, "UPLOAD"));
			}
		} else {
			if (addTask.isRunning()) {
				showBusyDialog(addTask, getProperties().getProperty("DIALOG.BUSY.ADDING"));
			}
		}
	}
}

/**
 * The mode follows the checkbox at call time, not the MODE parameter.
 */
public int getMode() {
	if (macBinCheckbox.getState()) {
		return 3;
	} else {
		return 1;
	}
}

/**
 * Always builds a new dialog, with no cancel button.
 */
public void showBusyDialog(String message) {
	setCursor(new Cursor(Cursor.WAIT_CURSOR));
	busyDialog = new StatusDialog(getParentFrame(), loadImage("/images/busy.gif"),
		   getProperties().getProperty("DIALOG.BUSY.TITLE"),
		   message);
}

/**
 * Creates the dialog only if none is open, so repeated running notifications do not stack dialogs;
 * its cancel button is tied to the task.
 */
public void showBusyDialog(ToggleModel task, String message) {
   setCursor(new Cursor(Cursor.WAIT_CURSOR));
   if (busyDialog == null)
       busyDialog = new StatusDialog(task,
           getParentFrame(),
           loadImage("/images/busy.gif"),
		   getProperties().getProperty("DIALOG.BUSY.TITLE"),
           message,
           true,
           getProperties().getProperty("DIALOG.CANCEL"));
}

/**
 * Clearing the field lets the next showBusyDialog build a fresh dialog.
 */
public void hideBusyDialog() {
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	if (busyDialog != null) {
		busyDialog.setVisible(false);
		busyDialog = null;
	}
}

/**
 * Returns the lower-cased suffix from the last dot, dot included: Photo.JPG gives .jpg, and
 * a.tar.gz gives .gz. A name with no dot comes back whole and unchanged.
 */
public String getExtension(String name) {
	if (name.indexOf(".") == -1)
		return name;
	else
		return name.substring(name.lastIndexOf("."), name.length()).toLowerCase();
}

public long getTotalSize() {
	return core.getTotalSize(cartList.getAllItems());
}

/**
 * Splits the cart's byte total into MB, KB and bytes and shows one truncated decimal digit.
 * 1,572,864 bytes is 1 MB plus 512 KB, and 512/1024*10 gives 5, so 1.5 MB; 2,560 bytes gives 2.5
 * KB. An empty cart shows (empty), and files totalling zero bytes show no caption.
 */
public void updateTotalSize() {
	setCursor(new Cursor(Cursor.WAIT_CURSOR));
	int mb = 0;
	int kb = 0;
	String caption = "";
	long total = getTotalSize();
	int numFiles = core.countFiles(cartList.getAllItems());
	mb = (int) (total / 1048576L);
	kb = (int) ((total % 1048576L) / 1024L);
	int rest = (int) ((total % 1048576L) % 1024L);
	if (mb > 0) {
		caption = "(" + numFiles + " file(s) / " + mb + "." + (int) (((double) kb / 1024) * 10) + " MB)";
	} else if (kb > 0) {
		caption = "(" + numFiles + " file(s) / " + kb + "." + (int) (((double) rest / 1024) * 10) + " KB)";
	} else if (rest > 0) {
		caption = "(" + numFiles + " file(s) / " + rest + " bytes)";
	} else if (numFiles == 0) {
		caption = "(empty)";
	}
	cartLabel.setText(getProperties().getProperty("LABEL.UPLOADLIST") + " " + caption);
	validate();
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
}

Vector getSelectedLocalFiles() {
	return getSelectedLocalFiles(false);
}

/**
 * With all set, every name in the list is taken instead of the selection. Relative names get the
 * current path and separator prefixed, so C:\data plus a.txt gives C:\data\a.txt; names starting
 * with / are kept as they are.
 */
Vector getSelectedLocalFiles(boolean all) {
	Vector files = new Vector();
	Vector names;
	if (all) names = localTree.getFileNames();
	else names = localTree.getSelectedItems();
	String prefix = core.getLocalPath() + core.getFileSeparator();
	for (int i = 0; i < names.size(); i++) {
		String name = names.elementAt(i).toString();
		boolean isFile = true;
		System.out.println(name);
		// The special entries and the bare root "\" or "/" are never returned as files.
		if (name.equals("MYDOCS") || name.equals("HOME") || name.equals("DESKTOP") || name.equals("NETHOOD") || name.equals("\\") || name.equals("/")) {
			isFile = false;
		} else {
			if (!name.startsWith("/")) {
				name = prefix + name;
			}
		}
		if (isFile) files.addElement(name);
	}
	return files;
}

public String getLog() {
	return log;
}

/**
 * Reports an empty cart or an empty selection without changing anything. Otherwise the removed
 * paths are dropped from both core caches so totals are recomputed, and the upload button stays
 * enabled only while items remain.
 */
public void remove() {
	if (cartList.getItemCount() == 0) {
		showMessageDialog(getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.CARTEMPTY"));
		return;
	}
	Vector v = cartList.removeSelectedItems();
	if (v.size() == 0) {
		showMessageDialog(getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.SELECT"));
		return;
	} else {
		if (cartList.getItemCount() > 0) {
			uploadButton.setEnabled(true);
		} else {
			uploadButton.setEnabled(false);
		}
		for (int i = 0; i < v.size(); i++) {
			core.sizeTotals.remove(v.elementAt(i));
			core.countCache.remove(v.elementAt(i));
		}
		updateTotalSize();
		cartScrollPane.validate();
	}
}

/**
 * Empties the cart and both core caches together, so the size label drops to (empty).
 */
public void removeAll() {
	if (cartList.getItemCount() == 0) {
		showMessageDialog(getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.CARTEMPTY"));
		return;
	} else {
		cartList.clearItems();
		core.sizeTotals.clear();
		core.countCache.clear();
		updateTotalSize();
		cartScrollPane.validate();
	}
}

/**
 * Returns the applet to its idle state after a transfer or redirect. It closes the connection,
 * clears the log, names and preview, re-enables the cart and the add and remove buttons, and
 * rereads the local folder; upload stays off until the next add.
 */
public void reset() {
	doDisconnect();
	previewImage = null;
	localTree.reset();
	busy = false;
	log = "";
	localFileNames = "";
	cartList.reset();
	cartList.setEnabled(true);
	resetState = 1;
	updateTotalSize();
	uploadButton.setEnabled(false);
	addButton.setEnabled(true);
	addAllButton.setEnabled(true);
	removeButton.setEnabled(true);
	removeAllButton.setEnabled(true);
	repaint();
	refreshLocal();
}

public void help() {
	MessageBox.showMessage(getParentFrame(), getProperties().getProperty("DIALOG.INSTRUCTIONS.TITLE"), getProperties().getProperty("LABEL.INSTRUCTIONS"), true);
}

/**
 * Every call starts a new task on its own thread; add works on the selection, and addAll on every
 * name in the local list.
 */
public void add() {
	addTask = new UploadTask(this, false);
	addTask.addObserver(this);
	new Thread(addTask).start();
}

public void addAll() {
	addTask = new UploadTask(this, true);
	addTask.addObserver(this);
	new Thread(addTask).start();
}

/**
 * Both overloads add the row with previewImage, which UploadTask sets just before calling.
 */
protected void addToCart(String path, Image image) {
	cartList.addItem(path, previewImage);
}

protected void addToCart(String path, Image image, int width, int height, String caption) {
	cartList.addItem(path, previewImage, width, height, caption);
}

/**
 * Returns true unless callURL throws; a failure resets the view and returns false.
 */
public boolean redirectSuccess() {
   try {
	   callURL();
	   return true;
   } catch (Exception e) {
	   reset();
	   return false;
   }
}

public void callURL() {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	if (callUrlAfterTransfer.equals("")) return;
	String filenames = "";
	String url = callUrlAfterTransfer;
	StringBuffer urlbuffer = null;
	if (url.indexOf("?") == -1)
		urlbuffer = new StringBuffer(url).append("?");
	else
		urlbuffer = new StringBuffer(url).append("&");
	String baseUrl = "";
	StringTokenizer st = new StringTokenizer(localPaths, ";");
	Vector v = new Vector();
	while (st.hasMoreTokens()) v.addElement(st.nextToken());
	String commonPath = commonDirectory(v);
	String localDir = core.getLocalPath();
	if (commonPath.startsWith(localDir))
		commonPath = localDir;
	String baseUrl2 = baseUrl + "baseDir=" + URLEncoder.encode(commonPath);
	String baseUrl3 = baseUrl2 + "&totalSize=" + totalSize;
	StringBuffer sb = new StringBuffer(urlbuffer.toString()).append(baseUrl3);
	filenames = sb.toString();
	System.out.println("redirecting to " + filenames);
	openUrlInTarget(filenames, callUrlTarget);
}

/**
 * Each redirect resets first, so the view is idle whether or not a URL opens.
 */
public boolean redirectError() {
	reset();
	if (transferErrorUrl.equals("")) {
		return false;
	} else {
		return openUrlInTarget(transferErrorUrl, transferErrorTarget);
	}
}

public boolean redirectCancel() {
	reset();
	if (transferCancelUrl.equals("")) {
		return false;
	} else {
		return openUrlInTarget(transferCancelUrl, transferCancelTarget);
	}
}

public boolean redirectOtherError() {
	reset();
	if (otherErrorUrl.equals("")) {
		return false;
	} else {
		return openUrlInTarget(otherErrorUrl, otherErrorTarget);
	}
}

/**
 * Script entry point; startUpload(false) refuses to run in an unlicensed copy.
 */
public void upload() {
	startUpload(false);
}

/**
 * Shows the first selected file's name, size and date; a folder, detected by a trailing backslash
 * or isDirectory, omits the size.
 */
public void viewLocalFileProperties() {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	Vector selection = getSelectedLocalFiles();
	if (selection.size() == 0) return;
	String path = selection.elementAt(0).toString();
	boolean isFolder = false;
	String bytes = "";
	bytes = "" + core.getLocalFileSize(path);
	String size = TextFormat.formatSizeString(bytes);
	if (path.endsWith("\\") || (new File(path)).isDirectory()) isFolder = true;
	Date date = core.getLocalModified(path);
	String modified = new SimpleDateFormat("MMM dd, yyyy, HH:mm").format(date);
	StringTokenizer tokenizer = new StringTokenizer(path, "\\/");
	while (tokenizer.hasMoreTokens()) {
		path = tokenizer.nextToken();
	}
	if (!isFolder) MessageBox.showMessage(getParentFrame(), getProperties().getProperty("POPUP.PROPERTIES"),
		   getProperties().getProperty("HEADER.FILENAME") + ":  " + path + "\n" +
		   getProperties().getProperty("HEADER.SIZE") + ":  " + size + " (" + bytes + " bytes)\n" +
		   getProperties().getProperty("HEADER.DATE") + ":  " + modified, true);
	else MessageBox.showMessage(getParentFrame(), getProperties().getProperty("POPUP.PROPERTIES"),
		   getProperties().getProperty("HEADER.FILENAME") + ":  " + path + "\n" +
		   getProperties().getProperty("HEADER.DATE") + ":  " + modified, true);
}

/**
 * Posts the uploaded names as a form body to postUrl. It does nothing without postUrl and shows an
 * error if the list is empty or any file is missing. The body is f= followed by each encoded name
 * and the delimiter, then baseDir and totalSize, ending with CRLF; for a.txt and b.txt with the
 * default delimiter it starts f=a.txt#,#b.txt#,#&baseDir=. Any network error is printed and the
 * method returns.
 */
public void sendFilenames() {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	if (postUrl.equals("")) return;
	if (uploadFilenames.length() == 0 || !verifyFiles(uploadFilenames)) {
		showMessageDialog(getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.FILENOTEXIST") + ".");
		return;
	}
	String str = "f=";
	String baseUrl = "";
	Vector v = new Vector();
	for (StringTokenizer st = new StringTokenizer(uploadFilenames, ";"); st.hasMoreTokens(); ) {
		String s = st.nextToken();
		if (removePaths) {
			// C:\a\b.txt becomes b.txt, and the stripped names also feed commonDirectory.
			s = s.substring(s.lastIndexOf(core.getFileSeparator()) + 1, s.length());
		}
		str = str + URLEncoder.encode(s) + delimiter;
		v.addElement(s);
	}
	String commonPath = commonDirectory(v);
	String localDir = core.getLocalPath();
	if (commonPath.startsWith(localDir))
		commonPath = localDir;
	String baseUrl2 = str + "&baseDir=" + URLEncoder.encode(commonPath);
	String url = baseUrl2 + "&totalSize=" + totalSize;
	try {
		// Relative post URLs are resolved against the applet's code base
		if (!postUrl.startsWith("http://") && !postUrl.startsWith("https://") && !postUrl.startsWith("file://")) {
			postUrl = getCodeBase().toString() + postUrl;
		}
		URL u = new URL(postUrl);
		System.out.println("Sending filenames to: " + postUrl);
		URLConnection urlconn = u.openConnection();
		urlconn.setDoInput(true);
		urlconn.setDoOutput(true);
		urlconn.setUseCaches(false);
		urlconn.setDefaultUseCaches(false);
		urlconn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
		DataOutputStream os = new DataOutputStream(urlconn.getOutputStream());
		os.writeBytes(url);
		os.writeBytes("\r\n");
		os.flush();
		os.close();
		// The whole response is read to the end before the stream is closed.
		InputStream is = urlconn.getInputStream();
		BufferedInputStream in = new BufferedInputStream(is);
		int ch;
		StringBuffer sb = new StringBuffer();
		while ((ch = in.read()) != -1) {
			sb.append((char)ch);
		}
		String page = new String(sb);
		page = page.trim();
		in.close();
		// The HTTP connection is disconnected explicitly only when isUnixLikeRoot is true.
		if (core.isUnixLikeRoot()) ((HttpURLConnection)urlconn).disconnect();
	} catch (Exception e) {
		e.printStackTrace();
		return;
	}
}

/**
 * Expands each cart item into files through core.listFiles and ends every path with a semicolon,
 * so two files give C:\a.txt;C:\b.txt; and an empty cart gives an empty string.
 */
String getCartPaths() {
	String paths = "";
	Vector items = cartList.getAllItems();
	Vector files = core.listFiles(items);
	for (int i = 0; i < files.size(); i++) {
		String path = files.elementAt(i).toString();
		paths = paths + path + ";";
	}
	return paths;
}

/**
 * Without maintainPathInfo, each cart item is expanded and every file's base name is listed; with
 * it, only the item's own last component is used, so folder C:\pics\ gives pics. A checked
 * MacBinary box appends .bin. Names are joined by the delimiter with the trailing one removed, as
 * in a.txt#,#b.txt; an item that throws is printed and skipped.
 */
String getCartNames() {
	String names = "";
	Vector items = cartList.getAllItems();
	for (int i = 0; i < items.size(); i++) {
		String item = (String)items.elementAt(i);
		try {
			if (!maintainPathInfo) {
				Vector files = core.listPath(item);
				for (int j = 0; j < files.size(); j++) {
					String path = (String) files.elementAt(j);
					String name = path.substring(path.lastIndexOf(core.getFileSeparator()) + 1, path.length());
					if (macBinCheckbox.getState()) name = name + ".bin";
					names = names + name + delimiter;
				}
			} else {
				String name = item;
				if (name.endsWith(core.getFileSeparator())) name = name.substring(0, name.length() - 1);
				name = name.substring(name.lastIndexOf(core.getFileSeparator()) + 1, name.length());
				if (macBinCheckbox.getState()) name = name + ".bin";
				names = names + name + delimiter;
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	if (names.endsWith(delimiter)) names = names.substring(0, names.length() - delimiter.length());
	return names;
}

/**
 * The upload button passes true to skip the license check, and upload() passes false. File names
 * and paths are snapshotted, every path must exist, and the connection starts only when core is
 * not already busy.
 */
void startUpload(boolean bypassLicense) {
	if (!licensed && !bypassLicense) {
		System.out.println("Uploading with the script interface is only available in the licensed version.");
		return;
	}
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	localFileNames = getCartNames();
	localPaths = getCartPaths();
	if (localPaths.length() == 0 || !verifyFiles(localPaths)) {
		showMessageDialog(getProperties().getProperty("DIALOG.ERROR.TITLE"), getProperties().getProperty("DIALOG.ERROR.FILENOTEXIST") + ".");
		return;
	}
	if (!core.isBusy()) {
		busy = true;
		doConnect();
	}
}

/**
 * Only the exact text true enables zipping; anything else disables it.
 */
public void setZip(String zipfile) {
	if (zipfile.equals("true")) {
		autoZip = true;
	} else {
		autoZip = false;
	}
}

public void setZipFileName(String zipfile) {
	zipFilename = zipfile;
}

/**
 * Only the exact text false selects active mode; any other value, FALSE included, keeps passive.
 */
public void setPassive(String passive) {
	   if (passive.equals("false")) {
		this.passive = false;
	} else {
		this.passive = true;
	}
}

/**
 * A read failure is printed and the header is still parsed, so the size comes from whatever was
 * read.
 */
public Dimension getImageDimension(String imgfile) {
	ImageHeader header = new ImageHeader();
	try {
		header.readFrom(new FileInputStream(imgfile));
	} catch (Exception e) {
		e.printStackTrace();
	}
	header.parse();
	Dimension d = new Dimension(header.getWidth(), header.getHeight());
	return d;
}

public void setCallURLAfterTransfer(String url, String target) {
	callUrlAfterTransfer = url;
	callUrlTarget = target;
}

/**
 * The one-argument form always targets _self.
 */
public void setCallURLAfterTransfer(String url) {
	callUrlAfterTransfer = url;
	callUrlTarget = "_self";
}

/**
 * Only takes effect before start, which reads localDir once.
 */
public void setLocalDir(String localdir) {
	localDir = localdir;
}

/**
 * Read by the next doConnect as the start directory.
 */
public void setRemoteDir(String remotedir) {
	remoteDir = remotedir;
}

public void setCreateDirectoryOnStartup(String dir) {
	core.setCreateDirectoryOnStartup(dir);
}

public boolean showConfirm(String title, String message) {
	return MessageBox.confirmSession(this, title, message);
}

/**
 * With autoResume set, the answer 0 is returned without asking.
 */
public int showConfirmResume(String title, String message) {
	if (autoResume)
		return 0;
	else
		return MessageBox.chooseActionSessionAlt(this, title, message);
}

/**
 * Without confirmOverwrite, the answer 0 is returned without asking.
 */
public int showConfirmMultiple(String title, String message) {
	if (confirmOverwrite)
		return MessageBox.chooseActionSession(this, title, message);
	else
		return 0;
}

/**
 * With showDialogs false, every message this class shows is suppressed, errors included.
 */
public void showMessageDialog(String title, String message) {
   if (showDialogs) MessageBox.showMessageSession(this, title, message);
}

/**
 * transferTask is set before the dialog opens, so update and CANCEL can match the model; the
 * dialog uses the inherited showTotalProgress and showRateAndTime settings.
 */
public void showProgressDialog(StateModel model) {
	transferTask = model;
	model.addObserver(this);
	(new TransferDialog(model,
		this,
		getParentFrame(),
		showTotalProgress,
		showRateAndTime)).setVisible(true);
}

// Mouse Handling
public void mouseEntered(MouseEvent mouseevent) {
	getAppletContext().showStatus(statusMessage);
	this.resetCursor();
}

public void mouseExited(MouseEvent mouseevent) {
	getAppletContext().showStatus(statusMessage);
	this.resetCursor();
}

/**
 * The canvas buttons act on mouse press rather than on click.
 */
public void mousePressed(MouseEvent mouseevent) {
	if (mouseevent.getSource() == cdUpButton) {
		core.goUpLocal();
		refreshLocal();
	} else if (mouseevent.getSource() == addButton) {
		add();
	} else if (mouseevent.getSource() == addAllButton) {
		addAll();
	} else if (mouseevent.getSource() == removeButton) {
		remove();
	} else if (mouseevent.getSource() == removeAllButton) {
		removeAll();
	} else if (mouseevent.getSource() == helpButton) {
		help();
	}
}

public void mouseReleased(MouseEvent mouseevent) {
	this.resetCursor();
}

public void mouseClicked(MouseEvent mouseevent) {
	this.resetCursor();
}

public void mouseMoved(MouseEvent mouseevent) {
	this.resetCursor();
}

/**
 * Only drags from the local list are tracked. Over the cart rectangle the east-resize cursor
 * shows; elsewhere the 24x24 no-drop window follows the drag point, created once and then reused.
 */
public void mouseDragged(MouseEvent mouseevent) {
	if (mouseevent.getSource() == localTree) {
		dragging = true;
		dragPoint = mouseevent.getPoint();
		Rectangle rectangle = null;
		if (mouseevent.getSource() == localTree) {
			rectangle = new Rectangle(cartScrollPane.getLocationOnScreen(), new Dimension(cartScrollPane.getSize().width,
				cartScrollPane.getSize().height));
		}
		// rectangle is always set here, because the inner test repeats the outer one.
		if (rectangle.contains(dragPoint)) {
			// The no-drop window exists only once the pointer has been outside the cart.
			if (dragWindow != null) dragWindow.hide();
			setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
		} else {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if (dragWindow == null) {
				dragWindow = new Window(getParentFrame());
				dragWindow.setBackground(Color.white);
				dragWindow.add(new TooltipCanvas(loadImage("/images/no.gif")));
				dragWindow.setSize(24, 24);
			}
			dragWindow.setLocation(dragPoint);
			if (!dragWindow.isShowing()) dragWindow.show();
		}
	}
}

/**
 * Always returns an empty string.
 */
public String getIRemoteDir() {
	return "";
}

/**
 * Sets the host the next doConnect uses; an empty value makes it report a configuration error.
 */
public void setRemoteServer(String server) {
	hostName = server;
}

/**
 * Reacts to a change in the number of roots; an equal count does nothing. With more roots, the
 * last root not yet listed is added and the user is asked whether to switch to it, and declining
 * reselects the current root upper-cased. With fewer, the list is rebuilt and the view moves to
 * roots[1] on Windows-style paths or roots[0] elsewhere, so Windows must still report at least two
 * roots.
 */
public void refreshVolumes() {
	if (core.isWindowsPath() || core.isMacJvm()) {
		String roots[] = core.getRoots();
		if (roots.length > driveChoice.countItems()) {
			String newRoot = "";
			Vector items = new Vector();
			for (int j = 0; j < driveChoice.countItems(); j++) items.addElement(driveChoice.getItem(j));
			for (int i = 0; i < roots.length; i++) {
				if (!items.contains(roots[i])) newRoot = roots[i];
			}
			driveChoice.add(newRoot);
			this.validate();
			if (showConfirm(getProperties().getProperty("DIALOG.NEWVOLUME.TITLE"), getProperties().getProperty("DIALOG.NEWVOLUME.MESSAGE"))) {
				driveChoice.select(newRoot);
				core.changeToDrive(newRoot);
				refreshLocal();
			} else {
				driveChoice.select(core.getLocalRootName().toUpperCase());
			}
		} else if (roots.length < driveChoice.countItems()) {
			driveChoice.removeAll();
			for (int i = 0; i < roots.length; i++) {
				driveChoice.add(roots[i]);
			}
			this.validate();
			if (core.isWindowsPath()) {
				driveChoice.select(roots[1]);
				core.changeToDrive(roots[1]);
			} else {
				driveChoice.select(roots[0]);
				core.changeToDrive(roots[0]);
			}
			refreshLocal();
		}
	}
}

/**
 * Rebuilds the local entries and brings the path field and drive chooser in line with core's
 * current directory.
 */
public void refreshLocal() {
	Vector entries = core.buildSortedEntries();
	localPathField.setText(core.getLocalPath());
	driveChoice.select(core.getLocalRootName());
	localTree.setItems(entries);
	localList.validate();
	this.resetCursor();
}

/**
 * Text is appended with no separator, and printed to the console only in debug mode.
 */
public void display(String str) {
	if (debugMode) {
		System.out.println(str);
	}
	log += str;
}

public void display(Throwable throwable) { }

/**
 * Replaces every occurrence from left to right without rescanning the inserted text, so a-b-c with
 * - replaced by + gives a+b+c. from must be non-empty, because indexOf of an empty string returns
 * i itself and i would never advance.
 */
public static String replace(String str, String from, String to) {
	StringBuffer strbuffer = new StringBuffer();
	int i = 0;
	int j = 0;
	while ((j = str.indexOf(from, i)) != -1) {
		strbuffer.append(str.substring(i, j));
		strbuffer.append(to);
		i = j + from.length();
	}
	strbuffer.append(str.substring(i));
	return strbuffer.toString();
}

/**
 * Prints every offered flavor type, then returns the clipboard's files as path strings when it
 * offers a Java file list. Returns null when that flavor is absent, when it is unsupported at read
 * time, or when the read fails.
 */
Vector getClipboardFiles() {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	Transferable trans = null;
	try {
		try {
			trans = clipboard.getContents(this);
			Vector v = new Vector();
			DataFlavor[] df = trans.getTransferDataFlavors();
			for (int x = 0; x < df.length; x++) System.out.println(df[x].getPrimaryType());
			if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				for (File file : (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor)) {
					v.addElement(file.toString());
				}
				return v;
			} else {
				return null;
			}
		} catch (UnsupportedFlavorException e) {
		}
	} catch (IOException e) {
	}
	return null;
}

/**
 * A null text is ignored; otherwise the text replaces the clipboard contents with this applet as
 * owner, and the owner callback does nothing.
 */
void copyToClipboard(String txt) {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	if (txt == null) return;
	StringSelection strsel = new StringSelection(txt);
	clipboard.setContents(strsel, this);
}

public void lostOwnership(Clipboard clipboard, Transferable transferable) {
}

/**
 * Only the first call with a toolkit sets the clipboard; later calls keep it.
 */
void initClipboard(Component canvas) {
	if (core.getConnectionMode() != 2 && core.getConnectionMode() != 3) {
	        PolicyEngine.assertPermission(PermissionID.NETIO);
	        PolicyEngine.assertPermission(PermissionID.FILEIO);
	        PolicyEngine.assertPermission(PermissionID.PROPERTY);
	        PolicyEngine.assertPermission(PermissionID.EXEC);
	        PolicyEngine.assertPermission(PermissionID.UI);
	}
	if (clipboard == null) {
		Toolkit toolkit = canvas.getToolkit();
		if (toolkit != null) {
			clipboard = toolkit.getSystemClipboard();
		}
	}
}

/**
 * Runs one add or add-all on its own thread and reports through Observable notifications: started
 * when work begins, and finished when it ends, including on each early exit that follows the busy
 * check. recursive takes all listed names instead of the selection.
 */
static class UploadTask extends ToggleModel implements Runnable {
	boolean cancelled;
	boolean finished;
	boolean started;
	boolean recursive;
	boolean selectedFlag;
	boolean ignored;
	private final UUploadCart owner;

	/**
	 * Both flags start false, and nothing here changes them.
	 */
	public boolean isClosed() { return ignored; }
	public boolean isVisible() { return selectedFlag; }

	public UploadTask(UUploadCart uploadcartapplet, boolean recursive2) {
		owner = uploadcartapplet;
		cancelled = false;
		finished = false;
		started = false;
		recursive = false;
		selectedFlag = false;
		ignored = false;
		recursive = recursive2;
	}

	/**
	 * The add loop checks the cancel flag before each file, and run() clears the cart when it
	 * finishes.
	 */
	public void setCancelled(boolean flag) { cancelled = flag; }

	public boolean isCancelled() { return cancelled; }
	public boolean isFinished() { return finished; }

	public boolean isRunning() { return started; }

	public void run() {
		// The check and set of busy happen under the applet's lock, so two tasks started together
		// cannot both pass.
		synchronized (owner) {
			if (owner.busy) { return; }
			owner.busy = true;
		}
		owner.addButton.setEnabled(false);
		owner.addAllButton.setEnabled(false);
		boolean isFolder = false;
		boolean genericIcon = false;
		if (owner.core.getConnectionMode() != 2 && owner.core.getConnectionMode() != 3) {
		        PolicyEngine.assertPermission(PermissionID.NETIO);
		        PolicyEngine.assertPermission(PermissionID.FILEIO);
		        PolicyEngine.assertPermission(PermissionID.PROPERTY);
		        PolicyEngine.assertPermission(PermissionID.EXEC);
		        PolicyEngine.assertPermission(PermissionID.UI);
		}
		Vector selection = owner.getSelectedLocalFiles(recursive);
		int numFiles = owner.core.countFiles(owner.cartList.getAllItems());
		int added = 0;
		if (numFiles < owner.maxFiles) {
			started = true;
			setChanged();
			notifyObservers();
			// countFilesUpTo receives maxFiles, so it can cap the count. The returned count is
			// checked against the limit right after.
			added = owner.core.countFilesUpTo(selection, this, owner.maxFiles);
		}
		// The add is refused if the cart is already at the limit or would pass it: with maxFiles
		// 1000, 990 files in the cart and 15 counted, 1005 exceeds 1000. finished is notified
		// before the dialog, so update closes the busy dialog first.
		if (numFiles >= owner.maxFiles || (numFiles + added) > owner.maxFiles) {
			owner.addButton.setEnabled(true);
			owner.addAllButton.setEnabled(true);
			owner.busy = false;
			finished = true;
			setChanged();
			notifyObservers();
			owner.showMessageDialog(owner.getProperties().getProperty("DIALOG.ERROR.TITLE"), owner.getProperties().getProperty("DIALOG.ERROR.MAXFILES") + " " + owner.maxFiles + ".");
			return;
		}
		// An empty selection, such as one holding only special entries, finishes with nothing
		// added.
		if (selection.size() == 0) {
			owner.addButton.setEnabled(true);
			owner.addAllButton.setEnabled(true);
			owner.busy = false;
			finished = true;
			setChanged();
			notifyObservers();
			return;
		} else if (selection.size() == 1) {
			started = true;
			setChanged();
			notifyObservers();
			String path = selection.elementAt(0).toString();
			// A .lnk shortcut is replaced by its resolved target before any checks.
			if (path.toLowerCase().endsWith(".lnk")) path = ShortcutResolver.resolveShortcutTarget(path);
			if (path.endsWith(owner.core.getFileSeparator())) {
				isFolder = true;
			}
			// Unlike the batch loop, .plt counts as an image here; anything else that is not a
			// folder uses the generic icon and a size caption.
			if (!(path.toLowerCase().endsWith(".gif") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".plt")) && !isFolder) {
				genericIcon = true;
			}
			if (!owner.showPreview && !isFolder) {
				genericIcon = true;
			}

			if (owner.showPreview) {
				if (isFolder) {
					owner.previewImage = owner.fileFolderIcon;
				} else {
					if (genericIcon) {
						owner.previewImage = owner.previewIcon;
					} else {
					}
				}
			} else {
				if (isFolder) {
					owner.previewImage = owner.folderIcon;
				} else {
					owner.previewImage = owner.fileIcon;
				}
			}

			File file = new File(path);
			long length = file.length();
			// A file over maxSize is refused before anything is added, with the same finish and
			// re-enable steps as the other early exits.
			if (length > owner.maxSize) {
				owner.addButton.setEnabled(true);
				owner.addAllButton.setEnabled(true);
				owner.busy = false;
				finished = true;
				setChanged();
				notifyObservers();
				owner.showMessageDialog(owner.getProperties().getProperty("DIALOG.ERROR.TITLE"), owner.getProperties().getProperty("DIALOG.ERROR.MAXSIZE"));
				return;
			}
			// A path already in the cart is skipped unless forceSelect is set.
			if (!owner.cartList.containsItem(path) || owner.forceSelect) {
				String caption = "";
				String sizeCaption = "";
				if (isFolder) {
					// sizeCaption is still empty here, so a folder row gets an empty caption.
					caption = sizeCaption;
			} else if (genericIcon) {
				// 3,000 bytes gives kb 2 and rest 952, and 952/1024*10 truncates to 9, so the
				// caption reads (2.9 KB).
				long length1 = (new File(path)).length();
				int mb = (int) (length1 / 1048576L);
				int kb = (int) ((length1 % 1048576L) / 1024L);
				int rest = (int) ((length1 % 1048576L) % 1024L);
				if (mb > 0) {
					caption = "(" + mb + "." + (int) (((double) kb / 1024) * 10) + " MB)";
				} else if (kb > 0) {
					caption = "(" + kb + "." + (int) (((double) rest / 1024) * 10) + " KB)";
				} else if (rest > 0) {
					caption = "(" + rest + " bytes)";
				}
			} else {
					if (path.toLowerCase().endsWith(".bmp")) {
						BmpDecoder bmpdecoder = new BmpDecoder();
						try {
							bmpdecoder.load(new FileInputStream(path));
							MemoryImageSource memoryimagesource = bmpdecoder.createImageSource();
							owner.previewImage = Toolkit.getDefaultToolkit().createImage(memoryimagesource).getScaledInstance(80, -1, Image.SCALE_FAST);
						} catch(Exception exception) {
							exception.printStackTrace();
							// A BMP that cannot be read is added with the generic preview icon.
							owner.previewImage = owner.previewIcon;
						}
					} else if (path.toLowerCase().endsWith(".gif") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
						owner.previewImage = owner.getThumbnail(path, 80, 80);
					}
					// Images get a caption of their header size, such as 640x480 pixels, followed
					// by the size caption.
					Dimension dimension = owner.getImageDimension(path);
					caption = "" + dimension.width + "x" + dimension.height + " pixels";
					sizeCaption = "sdfg";
					int mb = (int) (length / 1048576L);
					int kb = (int) ((length % 1048576L) / 1024L);
					int rest = (int) ((length % 1048576L) % 1024L);
					if (mb > 0) {
						sizeCaption = "(" + mb + "." + (int) (((double) kb / 1024) * 10) + " MB)";
					} else if (kb > 0) {
						sizeCaption = "(" + kb + "." + (int) (((double) rest / 1024) * 10) + " KB)";
					} else if (rest > 0) {
						sizeCaption = "(" + rest + " bytes)";
					}
				}
				// With previews on, the row is an 80x80 cell with the joined caption; otherwise
				// only the icon is passed.
				if (owner.showPreview) {
					owner.addToCart(path, owner.previewImage, 80, 80, caption + " " + sizeCaption);
				} else {
					owner.addToCart(path, owner.previewImage);
				}
			}
		} else if (selection.size() != 0) {
			started = true;
			setChanged();
			notifyObservers();
			int tooLarge = 0;
			// The loop stops early once cancel is set, and paths already in the cart are skipped
			// before any shortcut is resolved.
			for (int i = 0; i < selection.size() && !cancelled; i++) {
				isFolder = false;
				genericIcon = false;
				String path = selection.elementAt(i).toString();
				if (!owner.cartList.containsItem(path)) {
					if (path.toLowerCase().endsWith(".lnk")) path = ShortcutResolver.resolveShortcutTarget(path);
					if (path.endsWith(owner.core.getFileSeparator())) isFolder = true;
					if (!(path.toLowerCase().endsWith(".gif") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".jpg")) && !isFolder) {
						genericIcon = true;
					}
					if (!owner.showPreview && !isFolder) {
						genericIcon = true;
					}
					long length = 0;
					// Folders keep length 0, so they can never trip the size limit.
					if (!isFolder) length = (new File(path)).length();
					// tooLarge latches once any file exceeds maxSize and is never reset. From that
					// file on, nothing more in this batch is added, and one message is shown after
					// the loop.
					if (length > owner.maxSize) {
						tooLarge = 1;
					}
					if (owner.showPreview) {
						if (isFolder) {
							owner.previewImage = owner.fileFolderIcon;
						} else {
							if (genericIcon) {
								owner.previewImage = owner.previewIcon;
							} else {
							}
						}
					} else {
						if (isFolder) {
							owner.previewImage = owner.folderIcon;
						} else {
							owner.previewImage = owner.fileIcon;
						}
					}

					// Any preview failure is printed, and the file is still added with the icon
					// chosen above.
					try {
						if (owner.showPreview) {
							if (path.toLowerCase().endsWith(".bmp")) {
								BmpDecoder bmpdecoder = new BmpDecoder();
								try {
									bmpdecoder.load(new FileInputStream(path));
									MemoryImageSource memoryimagesource = bmpdecoder.createImageSource();
									owner.previewImage = Toolkit.getDefaultToolkit().createImage(memoryimagesource).getScaledInstance(80, -1, Image.SCALE_FAST);
								} catch(Exception exception) {
									exception.printStackTrace();
									// A BMP that cannot be read is added with the generic
									// preview icon, and the task goes on.
									owner.previewImage = owner.previewIcon;
								}
							} else if (path.toLowerCase().endsWith(".gif") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
								owner.previewImage = owner.getThumbnail(path, 80, 80);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String caption = "";
					String sizeCaption = "";
					if (!isFolder) {
						if (genericIcon) {
							long length2 = (new File(path)).length();
							int mb = (int) (length2 / 1048576L);
							int kb = (int) ((length2 % 1048576L) / 1024L);
							int rest = (int) ((length2 % 1048576L) % 1024L);
							if (mb > 0) {
								caption = "(" + mb + "." + (int) (((double) kb / 1024) * 10) + " MB)";
							} else if (kb > 0) {
								caption = "(" + kb + "." + (int) (((double) rest / 1024) * 10) + " KB)";
							} else if (rest > 0) {
								caption = "(" + rest + " bytes)";
							}
						} else {
							// Pixel and size captions are computed only for images within maxSize.
							if (!owner.cartList.containsItem(path) && length <= owner.maxSize) {
								Dimension dimension1 = owner.getImageDimension(path);
								caption = "" + dimension1.width + "x" + dimension1.height + " pixels";
								int mb = (int) (length / 1048576L);
								int kb = (int) ((length % 1048576L) / 1024L);
								int rest = (int) ((length % 1048576L) % 1024L);
								if (mb > 0) {
									sizeCaption = "(" + mb + "." + (int) (((double) kb / 1024) * 10) + " MB)";
								} else if (kb > 0) {
									sizeCaption = "(" + kb + "." + (int) (((double) rest / 1024) * 10) + " KB)";
								} else if (rest > 0) {
									sizeCaption = "(" + rest + " bytes)";
								}
							}
						}
					}
					if (tooLarge == 0) {
						if (owner.showPreview) {
							owner.addToCart(path, owner.previewImage, 80, 80, caption + " " + sizeCaption);
						} else {
							owner.addToCart(path, owner.previewImage);
						}
					}
					// Totals are refreshed after every file, so the cart label grows while the
					// task runs.
					owner.cartScrollPane.validate();
					owner.updateTotalSize();
				}
			}
			if (tooLarge != 0) owner.showMessageDialog(owner.getProperties().getProperty("DIALOG.ERROR.TITLE"), owner.getProperties().getProperty("DIALOG.ERROR.MAXSIZE"));
		}
		owner.cartScrollPane.validate();
		owner.busy = false;
		owner.addButton.setEnabled(true);
		owner.addAllButton.setEnabled(true);
		owner.uploadButton.setEnabled(true);
		owner.removeButton.setEnabled(true);
		// A cancelled add clears the whole cart and both core caches, including items added before
		// this task.
		if (isCancelled()) {
			owner.core.sizeTotals.clear();
			owner.core.countCache.clear();
			owner.cartList.clearItems();
		}
		owner.updateTotalSize();
		// finished is notified after the totals are updated, so update's autoUpload test sees the
		// final item count.
		finished = true;
		setChanged();
		notifyObservers();
		// The upload button, enabled above unconditionally, is set again from the item count.
		if ((owner.cartList.getItemCount()) > 0) {
			owner.uploadButton.setEnabled(true);
		} else {
			owner.uploadButton.setEnabled(false);
		}

	}

	/**
	 * Nothing to reset here.
	 */
	public void reset() {
	}
}

}

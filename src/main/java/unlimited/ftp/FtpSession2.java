/*
 * Gives an FTP applet its shared groundwork: reading HTML parameters, probing the VM and operating
 * system, checking license keys against the page's host, and loading images, language tables,
 * proxy settings and ad banners. Subclasses supply the dialogs, redirects and event handling
 * through the abstract methods, and they read the fields that these helpers fill. initSession
 * calls loadLanguage, loadSettings and configureProxy in that order. configure resolves the SERFO
 * location and connection mode and then loads an icon through loadImage. Because of that,
 * loadFromCodeBase and debugMode must already hold their final values when configure runs.
 */
package unlimited.ftp;

import com.ms.util.SystemVersionManager;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import unlimited.util.StateModel;
import unlimited.util.ToggleModel;
import unlimited.security.Digest;
import unlimited.security.KeyDecoder;
import unlimited.ui.LicenseBanner;
import unlimited.ui.TooltipCanvas;

/**
 * Abstract base: concrete applets must implement the dialog, redirect and event methods, including
 * the Observer update method.
 */
public abstract class FtpSession2 extends Applet implements FtpView, Observer {

    /**
     * Connection modes that configure stores in connectionMode, picked from the useSerfo
     * parameter.
     */
    public static final int MODE_FTP = 0;
    public static final int MODE_HTTP = 1;
    /**
     * Chosen only by the value "auto" for useSerfo.
     */
    public static final int MODE_AUTO = 2;
    public static final int MODE_SFTP = 3;
    public static final int MODE_FTPS = 4;
    /**
     * Filled by loadSettings from showRateAndTimeRemaining, which defaults to true.
     */
    boolean showRateAndTime;
    /** when set, images are loaded from the code base instead of the jar **/
    private boolean loadFromCodeBase;
    String displayName;
    String sessionId;
    String customValue;
    int connectionCount;
    String serverHost;
    String longName;
    /** the path to the SERFO service (CGI or servlet) **/
    String serfoLocation = "";
    /** the connection mode selected by the useSerfo parameter **/
    int connectionMode = MODE_FTP;
    /** the canvas loaded the non secure icon **/
    TooltipCanvas nonSecureIcon = null;
    boolean secure;
    boolean registered;
    /** the IP address of the host the applet was loaded from **/
    String hostAddress = "";
    /** the domain name where the applet is running **/
    String domainName = "";
    /** the error text **/
    String errorText = "";
    /** the status text to display **/
    String statusText = "";
    /** debug **/
    boolean debugMode = false;
    /** the URL to post the logs to **/
    String logUrl = "";
    /** set by the showservername parameter **/
    boolean showServerName = true;
    Hashtable extraParams = new Hashtable();
    /** Contains the language parameters of the applet **/
    Properties languageProperties = new Properties();
    /** minimum build of the Microsoft VM; older builds open the errIEWinVM page **/
    int minMsVmBuild = 3193;

    /** proxy setting **/
    boolean autoDetectProxy = false;
    /**
     * The proxy fields are set by configureProxy, or by detectProxy when auto-detection is on. The
     * host and port fields stay null when nothing supplies them.
     */
    boolean socksProxyEnabled = false;
    boolean ftpProxyEnabled = false;
    String socksHost = null;
    String socksPort = null;
    String ftpHost = null;
    String ftpPort = null;
    /**
     * The initializer says false, but loadSettings replaces it with the totalProgress parameter,
     * which defaults to true.
     */
    boolean showTotalProgress = false;
    /**
     * Both initial values are replaced by loadSettings, with defaults of 1 retry and 3000 ms when
     * maxRetries and waitRetry are not given.
     */
    int maxRetries = 5;
    long retryWaitMillis = 5 * 1000L;
    /**
     * Lines read by loadAds, each in the form "imageUrl|link", from which randomBanner draws.
     */
    Vector adEntries = new Vector();

    /**
     * Reads a fixed remote text file line by line and appends each trimmed line, skipping blank
     * lines and lines starting with '#'. On failure it prints the stack trace and keeps whatever
     * lines were read so far. A second call appends the same entries again.
     */
    public void loadAds() {
        try {
            if (isSunJvm() || isApple()) {
            }
            URL url = new URL("http://www.applet-vendor.example/ads/ads.txt");
            URLConnection con = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = "";
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#") || line.equals("")) {
                    continue;

                }
                adEntries.addElement(line);
            }
            in.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Fixed image and tracking link, used whenever randomBanner cannot build a banner from the ad
     * list.
     */
    public LicenseBanner defaultBanner() {
        return new LicenseBanner(this, "http://www.applet-vendor.example/images/bannertrans.gif", "http://www.applet-vendor.example/upload_zend/track.php?_n=19");
    }

    /**
     * Picks one ad entry at random and splits it at '|' into an image URL and a link. With an
     * empty list, the modulo by zero throws ArithmeticException. An entry with no '|' makes the
     * second nextToken throw. Both are caught, and the default banner is returned.
     */
    public LicenseBanner randomBanner() {
        try {
            if (isSunJvm() || isApple()) {
            }
            int size = adEntries.size();
            String url = "";
            String link = "";
            // Seeded with the current time, so calls made within the same millisecond get the same
            // generator state.
            Random gen = new Random(System.currentTimeMillis());
            // Masking clears the sign bit, so a negative nextInt becomes a non-negative number and
            // the modulo always falls in 0..size-1.
            int rand = (gen.nextInt() & 0x7fffffff) % size;
            String entry = adEntries.elementAt(rand).toString();
            StringTokenizer st = new StringTokenizer(entry, "|");
            url = st.nextToken();
            link = st.nextToken();
            return new LicenseBanner(this, url, link);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return defaultBanner();

    }

    /**
     * Shifts each character by the key, keeping the result printable and free of quotes.
     */
    public static String encode(String str, String key) {
        // An empty key returns the input unchanged. The key is then cycled, so character i is
        // shifted by key character i % key length.
        if (key.equals("")) {
            return str;
        }
        char[] ckey = key.toCharArray();
        char[] cstr = str.toCharArray();
        for (int i = 0; i < cstr.length; i++) {
            int val = cstr[i] + ckey[i % ckey.length];
            // Folds the sum back into 33..126 while excluding 34 (double quote) and 39 (single
            // quote). Values above 126 drop by 94, values at or below 32 wrap down from 126, and a
            // quote value is shifted by the key character once more. Example: 'A'(65) + 'A'(65) =
            // 130, and 130 - 94 = 36, which is '$'.
            while (val <= 32 || val > 126 || val == 34 || val == 39) {
                if (val <= 32) {
                    val = 126 - Math.abs(32 - val);
                } else if (val > 126) {
                    val -= 94;
                } else {
                    val += ckey[i % ckey.length];
                }
            }
            cstr[i] = (char) val;
        }
        return new String(cstr);
    }

    /**
     * Requests a garbage collection before the standard applet teardown.
     */
    public void destroy() {
        System.gc();
        super.destroy();
    }

    /**
     * Mirrors encode: it subtracts the cycled key character and folds the result with the same
     * range rules, but it subtracts the key again on a quote value. Example: '$'(36) - 'A'(65) =
     * -29, which folds to 126 - |32 - (-29)| = 65, giving back 'A'.
     */
    public static String decode(String str, String key) {
        if (key.equals("")) {
            return str;
        }
        char[] ckey = key.toCharArray();
        char[] cstr = str.toCharArray();
        for (int i = 0; i < cstr.length; i++) {
            // Character i is paired with key character i % key length, the same pairing encode
            // uses.
            int val = cstr[i] - ckey[i % ckey.length];
            while (val <= 32 || val > 126 || val == 34 || val == 39) {
                if (val <= 32) {
                    val = 126 - Math.abs(32 - val);
                } else if (val > 126) {
                    val -= 94;
                } else {
                    val -= ckey[i % ckey.length];
                }
            }
            cstr[i] = (char) val;
        }

        return new String(cstr);
    }

    public void configure() {
        serfoLocation = getParameterOrDefault("SerfoLocation", "");
        // The "http" test already matches values beginning with "https".
        if (!serfoLocation.equals("") && !serfoLocation.startsWith("http") && !serfoLocation.startsWith("https")) {
            URL codeUrl = getCodeBase();
            int port = codeUrl.getPort();
            // getPort returns -1 when the code base URL names no port, so no ":port" part is
            // added.
            if (port != -1) {
                serfoLocation = codeUrl.getProtocol() + "://" + codeUrl.getHost() + ":" + port + serfoLocation;
            } else {
                serfoLocation = codeUrl.getProtocol() + "://" + codeUrl.getHost() + serfoLocation;
            }
        }

        // Matching ignores case. An unrecognized value leaves connectionMode unchanged, which is
        // MODE_FTP unless something set it earlier.
        String useSerfo = getParameterOrDefault("useSerfo", "false");
        if (useSerfo.equalsIgnoreCase("true") || useSerfo.equalsIgnoreCase("HTTP")) {
            connectionMode = MODE_HTTP;
        } else if (useSerfo.equalsIgnoreCase("false") || useSerfo.equalsIgnoreCase("FTP")) {
            connectionMode = MODE_FTP;
        } else if (useSerfo.equalsIgnoreCase("SFTP")) {
            connectionMode = MODE_SFTP;
        } else if (useSerfo.equalsIgnoreCase("FTPS")) {
            connectionMode = MODE_FTPS;
        } else if (useSerfo.equalsIgnoreCase("auto")) {
            connectionMode = MODE_AUTO;
        }
        // loadImage blocks until the icon has loaded, so configure does not return before then.
        nonSecureIcon = new TooltipCanvas(loadImage("/images/nonsecure.gif"));
    }

    public void configureProxy() {
        // Only the exact lowercase string "true" enables a proxy option here. "TRUE" leaves it
        // off.
        if (getParameterOrDefault("autodetectproxy", "false").equals("true")) {
            autoDetectProxy = true;
        } else {
            autoDetectProxy = false;
        }
        if (autoDetectProxy) {
            // auto-detect proxy settings here
            detectProxy();

        } else {

            // With manual settings, SOCKS takes precedence: when both flags are true, the FTP
            // proxy parameters are never read.
            if (getParameterOrDefault("socksproxy", "false").equals("true")) {
                socksProxyEnabled = true;
            } else {
                socksProxyEnabled = false;
            }
            if (getParameterOrDefault("ftpproxy", "false").equals("true")) {
                ftpProxyEnabled = true;
            } else {
                ftpProxyEnabled = false;
            }
            if (socksProxyEnabled) {
                // Only the SOCKS settings go into the JVM system properties, so socket connections
                // made by the VM pick them up. The FTP proxy values are only stored in fields and
                // printed.
                socksHost = getParameterOrDefault("socksProxyHost", null);
                // the port defaults to 1080 when not given
                socksPort = getParameterOrDefault("socksProxyPort", "1080");
                // Without a host, no system properties are set, although socksProxyEnabled stays
                // true and the port still defaults to 1080.
                if (socksHost != null) {
                    System.getProperties().put("socksProxyHost", socksHost);
                    System.getProperties().put("socksProxyPort", socksPort);
                    System.getProperties().put("proxySet", "true");
                    System.out.println("Using SOCKS4 proxy");
                    System.out.println("socksProxyHost: " + socksHost);
                    System.out.println("socksProxyPort: " + socksPort);
                } else {
                    System.out.println("You must enter the SOCKS proxy server and port");
                }
            } else if (ftpProxyEnabled) {
                ftpHost = getParameterOrDefault("ftpProxyHost", null);
                ftpPort = getParameterOrDefault("ftpProxyPort", null);
                // Both host and port are required. Neither one has a default.
                if ((ftpHost != null) && (ftpPort != null)) {
                    System.out.println("Using FTP proxy");
                    System.out.println("ftpProxyHost: " + ftpHost);
                    System.out.println("ftpProxyPort: " + ftpPort);
                } else {
                    System.out.println("You must enter the FTP proxy server and port");
                }
            }
        }
    }

    /**
     * Reads whatever proxy system properties the VM already has, overwriting the four fields even
     * with null. A complete SOCKS pair wins over an FTP pair. Only the SOCKS case sets proxySet.
     */
    public void detectProxy() {
        System.out.println("Auto-detecting proxy settings...");
        socksHost = System.getProperties().getProperty("socksProxyHost");
        socksPort = System.getProperties().getProperty("socksProxyPort");
        ftpHost = System.getProperties().getProperty("ftpProxyHost");
        ftpPort = System.getProperties().getProperty("ftpProxyPort");
        if ((socksHost != null) && (socksPort != null)) {
            System.out.println("Detected SOCKS4 proxy");
            System.out.println("socksProxyHost: " + socksHost);
            System.out.println("socksProxyPort: " + socksPort);
            socksProxyEnabled = true;
            System.getProperties().put("proxySet", "true");
        } else if ((ftpHost != null) && (ftpPort != null)) {
            System.out.println("Detected FTP proxy");
            System.out.println("ftpProxyHost: " + ftpHost);
            System.out.println("ftpProxyPort: " + ftpPort);
            ftpProxyEnabled = true;
        } else {
            System.out.println("No proxy settings detected.");
        }
    }

    public String getOsDescription() {
        // Joins OS name, version and architecture with spaces, e.g. "Mac OS X 10.4.11 ppc".
        // isMacOsX searches this text.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    /**
     * Returns true if the platform is running on Mac. false otherwise
     */
    public boolean isMac() {
        return isApple();
    }

    /**
     * Returns true if the platform is running on Mac Classic. false otherwise
     */
    public boolean isMacClassic() {
        // Mac Classic means an Apple VM whose OS description does not contain "OS X".
        return !isMacOsX() && isMac();
    }

    /**
     * Returns true if the platform is running on Mac OS X. false otherwise
     */
    public boolean isMacOsX() {
        return isMac() && getOsDescription().indexOf("OS X") != -1;
    }

    public boolean isMacOsX102Plus() {
        // os.version is compared as a string against "10.2.0", not as a sequence of numbers.
        return isMacOsX() && System.getProperty("os.version").compareTo("10.2.0") >= 0;
    }

    /**
     * Returns true if the VM is an Apple VM
     */
    public boolean isApple() {
        // Each vendor check is a substring search on java.vendor. A missing property makes indexOf
        // throw NullPointerException.
        return System.getProperty("java.vendor").indexOf("Apple") != -1;
    }

    /**
     * Returns MRJ Version
     */
    public String getMrjVersion() {
        return System.getProperty("mrj.version");
    }

    /**
     * Returns true if the VM is a Sun VM
     */
    public boolean isSunJvm() {
        return System.getProperty("java.vendor").indexOf("Sun") != -1;
    }

    public boolean isJava14Plus() {
        // A strict comparison still accepts 1.4.x versions, because "1.4.2" sorts after its prefix
        // "1.4". Only exactly "1.4" fails.
        return (isSunJvm() || isMacOsX102Plus()) && getJavaVersion().compareTo("1.4") > 0;
    }

    public boolean isJava15Plus() {
        // Same rule: "1.5.0" counts as 1.5 or later, but a bare "1.5" does not.
        return (isSunJvm() || isMacOsX102Plus()) && getJavaVersion().compareTo("1.5") > 0;
    }

    /**
     * Returns the java version
     */
    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * Returns true if the VM is a Netscape VM
     */
    public boolean isNetscape() {
        return System.getProperty("java.vendor").indexOf("Netscape") != -1;
    }

    /**
     * Returns true if the VM is a Microsoft VM
     */
    public boolean isMicrosoftJvm() {
        return System.getProperty("java.vendor").indexOf("Microsoft") != -1;

    }

    /**
     * getMsVmBuild returns "0" on VMs other than Microsoft's, and 0 is below minMsVmBuild, so the
     * errIEWinVM page is opened there too. With that parameter absent, openUrlInTarget gets "" and
     * opens nothing. A non-numeric build makes parseInt throw out of this method.
     */
    public void checkMicrosoftVm() {
        String url = getParameterOrDefault("errIEWinVM", "");
        if (Integer.parseInt(getMsVmBuild()) < minMsVmBuild) {
            openUrlInTarget(url, "_blank");
        }
    }

    public void printMemoryStats() {
        System.out.println("Total memory: " + Runtime.getRuntime().totalMemory());
        System.out.println("Free memory: " + Runtime.getRuntime().freeMemory());

    }

    /**
     * Collects hex digests for the page's host, then tries the KEY parameter and after it KEY1,
     * KEY2 and so on. It returns true at the first key whose hashes match and whose expiry lies in
     * the future. A decoded day, month or year above its limit returns false at once, so keys
     * after it are never tried.
     */
    public boolean validateLicense(String user) {
        // The domain comes from the code base host. The IP is looked up once and kept in
        // hostAddress. A failed lookup leaves it "", so the IP digest then covers only the user.
        domainName = getCodeBase().getHost();
        if (hostAddress.equals("")) {
            try {
                hostAddress = InetAddress.getByName(domainName).getHostAddress();
            } catch (Exception err) {
            }
        }
        System.out.println("Running on domain: " + domainName);
        System.out.println("Running on IP: " + hostAddress);

        // digests of the IP and of every domain suffix, each combined with the user
        Hashtable hash = new Hashtable();
        Digest md = new Digest();
        byte[] data = new byte[16];
        md.update(hostAddress.getBytes(), 0, hostAddress.length());
        md.update(user.getBytes(), 0, user.length());
        String digest = Digest.toHex(md.digest());
        // Key and value are the same digest. Only key lookup is used later.
        hash.put(digest, digest);

        StringTokenizer st = new StringTokenizer(domainName, ".");
        Vector vec = new Vector();
        while (st.hasMoreTokens()) {
            vec.insertElementAt(st.nextToken(), 0);
        }
        String rootDomain = "";
        for (int i = 0; i < vec.size(); i++) {
            String pattern = vec.elementAt(i) + rootDomain;
            md = new Digest();
            data = new byte[16];
            md.update(pattern.getBytes(), 0, pattern.length());
            md.update(user.getBytes(), 0, user.length());
            digest = Digest.toHex(md.digest());
            hash.put(digest, digest);
            // Carries the suffix built so far, with a leading dot, into the next iteration.
            rootDomain = "." + pattern;

        }

        Calendar now = Calendar.getInstance();
        // a decoded key holds: day, customer digest, year, address digest, month (hex fields)
        String key = getParameterOrDefault("KEY", "");
        // The plain KEY is checked only when it is exactly 38 characters. Any other length skips
        // straight to the numbered keys.
        if (key.length() == 38) {

            String code = KeyDecoder.decode(key.toUpperCase());

            // Decoded layout by character offset: day 0-2, customer hash 2-18, year 18-20, address
            // hash 20-36, month 36-38.
            String dayHex = code.substring(0, 2);
            String cstHex = code.substring(2, 18);
            String yearHex = code.substring(18, 20);
            String ipHex = code.substring(20, 36);
            String monthHex = code.substring(36, 38);

            // Each date field is a hex number divided by 8 with integer division. Example: a month
            // of "58" is 88 / 8 = 11, and subtracting 1 gives 10, which is November in Calendar's
            // zero-based months. The year field is added to 2000.
            int b = Integer.parseInt(dayHex, 16);
            b /= 8;
            int day = b;
            b = Integer.parseInt(monthHex, 16);
            b /= 8;
            b -= 1;
            int month = b;
            b = Integer.parseInt(yearHex, 16);
            b /= 8;
            b += 2000;
            int year = b;

            // Only upper bounds are checked. A failing value returns false for the whole method
            // rather than moving on to the next key.
            if (day > 31) {
                return false;
            }
            if (month > 11) {
                return false;
            }
            if (year > 2030) {
                return false;
            }

            // Starts from the current time and overwrites the date fields. Calendar is lenient by
            // default, so a day of 0, or a day past the end of a short month, rolls into a
            // neighbouring month.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
            // The key stays valid until 23:59:59 on its expiry day.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);

            // The two 16-character halves form a 32-character hex string, which must equal one of
            // the IP or domain-suffix digests.
            if (hash.containsKey(cstHex + ipHex)) {
                if (now.getTime().getTime() < cal.getTime().getTime()) {
                    //the key is still valid; warn when it expires within 30 days of this year
                    int days = cal.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
                    if (days <= 30 && days >= 1) {
                        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                            System.out.println("The key \"" + key + "\" will expire in " + days + " days." + "  Please contact info@applet-vendor.example to renew your key.");
                        }
                    }
                    System.out.println("Key: " + key + " valid");
                    return true;
                } else {
                    System.out.println("Key: " + key + " not valid past " + cal.getTime() + ".");
                }

            } else {
                System.out.println("Key: " + key + " not valid for your domain or IP");
            }

        }

        // Numbered keys are read until the first missing KEYn. getParameter is used directly, so
        // an empty value still counts as present. It matches neither 38 nor 44 characters and is
        // simply skipped.
        int count = 1;
        while ((key = getParameter("KEY" + count)) != null) {
            if (key.length() != 38) {
                // A 44-character key is a 6-character client prefix followed by a normal
                // 38-character key. Its hashes must equal the digest of "master" plus client plus
                // user, so it works regardless of domain or IP.
                if (key.length() == 44) {
                    //the first 6 characters name the client
                    String clientName = key.substring(0, 6);
                    String virtual = "master" + clientName;

                    // From here key holds only the 38-character part, and the log lines print it
                    // without the prefix.
                    key = key.substring(6);
                    String code = KeyDecoder.decode(key.toUpperCase());
                    String dayHex = code.substring(0, 2);
                    String cstHex = code.substring(2, 18);
                    String yearHex = code.substring(18, 20);
                    String ipHex = code.substring(20, 36);
                    String monthHex = code.substring(36, 38);
                    int b = Integer.parseInt(dayHex, 16);
                    b /= 8;
                    int day = b;
                    b = Integer.parseInt(monthHex, 16);
                    b /= 8;
                    b -= 1;
                    int month = b;
                    b = Integer.parseInt(yearHex, 16);
                    b /= 8;
                    b += 2000;
                    int year = b;

                    if (day > 31) {
                        return false;
                    }
                    if (month > 11) {
                        return false;
                    }
                    if (year > 2030) {
                        return false;
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    String mykey = cstHex + ipHex;

                    Digest recreate = new Digest();
                    data = new byte[16];
                    recreate.update(virtual.getBytes(), 0, virtual.length());
                    recreate.update(user.getBytes(), 0, user.length());
                    digest = Digest.toHex(recreate.digest());

                    // Compared against this single client digest, not against the host digest set.
                    if (mykey.equals(digest)) {
                        if (now.getTime().getTime() < cal.getTime().getTime()) {
                            //the key is still valid; warn when it expires within 30 days of this year
                            int days = cal.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
                            if (days <= 30 && days >= 1) {
                                if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                                    System.out.println("The key \"" + key + "\" will expire in " + days + " days." + "  Please contact info@applet-vendor.example to renew your key.");
                                }
                            }
                            System.out.println("Key" + count + ": " + key + " valid");
                            return true;
                        } else {
                            System.out.println("Key" + count + ": " + key + " not valid past " + cal.getTime() + ".");
                        }
                    } else {
                        System.out.println("Key" + count + ": " + key + " not valid for your domain or IP");
                    }
                }
            } else {
                // A 38-character numbered key follows the same decoding, limits and host-digest
                // check as the plain KEY.
                String code = KeyDecoder.decode(key.toUpperCase());
                String dayHex = code.substring(0, 2);
                String cstHex = code.substring(2, 18);
                String yearHex = code.substring(18, 20);
                String ipHex = code.substring(20, 36);
                String monthHex = code.substring(36, 38);
                int b = Integer.parseInt(dayHex, 16);
                b /= 8;
                int day = b;
                b = Integer.parseInt(monthHex, 16);
                b /= 8;
                b -= 1;
                int month = b;
                b = Integer.parseInt(yearHex, 16);
                b /= 8;
                b += 2000;
                int year = b;

                if (day > 31) {
                    return false;
                }
                if (month > 11) {
                    return false;
                }
                if (year > 2030) {
                    return false;
                }

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                if (hash.containsKey(cstHex + ipHex)) {
                    if (now.getTime().getTime() < cal.getTime().getTime()) {
                        //the key is still valid; warn when it expires within 30 days of this year
                        int days = cal.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
                        if (days <= 30 && days >= 1) {
                            if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                                System.out.println("The key \"" + key + "\" will expire in " + days + " days." + "  Please contact info@applet-vendor.example to renew your key.");
                            }
                        }

                        System.out.println("Key" + count + ": " + key + " valid");
                        return true;
                    } else {
                        System.out.println("Key" + count + ": " + key + " not valid past " + cal.getTime() + ".");
                    }
                } else {
                    System.out.println("Key" + count + ": " + key + " not valid for your domain or IP");
                }

            }
            count++;
        }
        // Reached when no key passed, including when no key parameters were given at all.
        System.out.println("Invalid license key or no key present.  Contact this site's administrator.");
        return false;
    }

    /** Opens a given URL inside the default target **/
    public boolean openUrl(String theUrl) {
        // An empty URL returns false. A URL without an http, https or file scheme is appended to
        // the full code base, path included. A malformed result makes the URL constructor throw,
        // and the method returns false.
        if (theUrl.equals("")) {
            return false;
        }
        try {
            if (!theUrl.startsWith("http://") && !theUrl.startsWith("https://") &&
                    !theUrl.startsWith("file://")) {
                theUrl = getCodeBase().toString() + theUrl;
            }
            getAppletContext().showDocument(new URL(theUrl));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens a given URL inside the given target **/
    public boolean openUrlInTarget(String theUrl, String target) {
        // Same resolution as openUrl, but the document is shown in the named frame or window, such
        // as "_blank".
        if (theUrl.equals("")) {
            return false;
        }
        try {
            if (!theUrl.startsWith("http://") && !theUrl.startsWith("https://") &&
                    !theUrl.startsWith("file://")) {
                theUrl = getCodeBase().toString() + theUrl;
            }
            getAppletContext().showDocument(new URL(theUrl), target);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks whether the applet may read the user.home property **/
    public boolean checkFileAccess() {
        try {
            if (isSunJvm() || isApple()) {
            }
            // The value is thrown away. Only whether the read throws, for example a
            // SecurityException under an applet sandbox, decides the result.
            System.getProperty("user.home");
        } catch (Exception noPriv) {
            return false;
        }
        return true;
    }

    public String[] listDrives() {
        Vector vec = new Vector();
        String[] roots = new String[]{"A:\\", //floppy drive
                "B:\\", //floppy drive
                "C:\\", //hard disk
                "D:\\",
                "E:\\",
                "F:\\", "G:\\", "H:\\", "I:\\", "J:\\", "K:\\", "L:\\", "M:\\", "N:\\", "O:\\", "P:\\", "Q:\\", "R:\\", "S:\\", "T:\\", "U:\\", "V:\\", "W:\\", "X:\\", "Y:\\", "Z:\\"};
        // A: is listed without probing it
        vec.addElement(roots[0]);
        // Probes B: through Z: with File.exists, keeping those that exist. Under a security
        // manager that denies reads, exists throws a SecurityException that this method does not
        // catch.
        for (int i = 1; i < roots.length; i++) {
            if (new File(roots[i]).exists()) {
                vec.addElement(roots[i]);
            }
        }
        String[] list = new String[vec.size()];
        vec.copyInto(list);
        return list;
    }

    /**
     * Returns true in every case.
     */
    public boolean isBatchMode() {
        return true;
    }

    /**
     * Blocks until the image finishes loading. With loadFromCodeBase set, the jar is skipped and
     * the image comes from the code base. A jar failure also falls back to the code base.
     */
    public Image loadImage(String path) {
        Image img = null;
        // debugMode is set by loadSettings, so calls made before it do not print these messages.
        if (debugMode) {
            System.out.println("loading image: " + path);
        }
        if (!isLoadFromCodeBase()) {
            try {
                // On VMs other than Sun's, the resource is read byte by byte into memory and
                // turned into an image. Sun VMs load it from the resource URL instead.
                if (!isSunJvm()) {
                    InputStream is = this.getClass().getResourceAsStream(path);
                    // A missing jar resource is raised as an exception, so the catch block below
                    // retries from the code base.
                    if (is == null) {
                        throw new IOException(path + " not found");
                    }
                    //We create this ByteArrayOutputStream because
                    //getToolkit().createImage() doesn't work with an inputstream
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int c;
                    while ((c = is.read()) >= 0) {
                        baos.write(c);
                    }
                    is.close();
                    img = getToolkit().createImage(baos.toByteArray());
                } else //Sun JVM - use getResource
                {
                    img = getImage(this.getClass().getResource(path));
                }
            } catch (Exception e) {
                if (debugMode) {
                    System.out.println("can't find image in Jar file, getting image from URL");
                }
                //It should not crash the applet

                try {
                    // The fallback URL is the code base followed by the path, e.g.
                    // ".../images/nonsecure.gif".
                    String theUrl = getCodeBase().toString() + path;
                    URL url = new URL(theUrl);
                    img = getImage(url);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    System.out.println("can't find image from URL: " + getCodeBase().toString() + path);
                }
            }
        } else {
            try {
                String theUrl = getCodeBase().toString() + path;
                URL url = new URL(theUrl);
                img = getImage(url);
            } catch (Exception e2) {
                e2.printStackTrace();
                System.out.println("can't find image from URL: " + getCodeBase().toString() + path);
            }
        }

        if (debugMode) {
            System.out.println("waiting for image to load");
        }
        // MediaTracker makes the call block until the image finishes, errors or is aborted.
        MediaTracker tracks = new MediaTracker(this);
        tracks.addImage(img, 0);

        try {
            tracks.waitForID(0);

        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers can see the interruption. The returned image
            // may then be incomplete.
            Thread.currentThread().interrupt();

        }
        if (debugMode) {
            System.out.println("image loaded");
        }
        return img;
    }

    public String getParameterOrDefault(String name, String defaultValue) {
        // An empty parameter is treated the same as a missing one. Example: a page setting
        // language="" still gets "en".
        return getParameter(name) != null && getParameter(name).compareTo("") != 0 ? getParameter(name) : defaultValue;
    }

    public Properties getProperties() {
        // Returns the live table, so changes made by callers affect later lookups.
        return languageProperties;
    }

    /** Loads the language table, the settings the applet reads later and the proxy settings **/
    public void initSession() {
        // Language runs before loadSettings sets debugMode from DEBUG. Proxy setup runs after it,
        // so its own parameter reads come last.
        loadLanguage();
        loadSettings();
        configureProxy();
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /** True while the applet sits in its host's window **/
    public boolean isEmbedded() {
        // True while getParent is non-null, which is the case while the applet is added to a
        // container.
        return getParent() != null;
    }

    /** The drive list needs no preparation here: getRoots() probes the drives itself **/
    public void checkDriveSupport() {
    }

    /**
     * Abstract hooks that each concrete applet must implement. This class defines none of them.
     */
    public abstract boolean redirectSuccess();

    public abstract boolean redirectError();

    public abstract boolean redirectCancel();

    public abstract void display(String message);

    public abstract void showMessageDialog(String title, String message);

    public abstract void showBusyDialog(String message);

    public abstract void showProgressDialog(StateModel stateModel);

    public abstract boolean showConfirm(String title, String message);

    public abstract int showConfirmMultiple(String title, String message);

    public abstract void hideBusyDialog();

    public abstract int getMode();

    public abstract boolean redirectOtherError();

    public abstract int showConfirmResume(String title, String message);

    public abstract void showBusyDialog(ToggleModel ev, String message);

    public abstract void display(Throwable thr);

    /**
     * Observer callback left for subclasses to implement.
     */
    public abstract void update(Observable observable, Object object);

    public abstract void handleUFTPEvent(FtpEvent ufe);

    /**
     * Accepts "r,g,b" in decimal or six hex digits with an optional '#'. Example: "#FF8000" gives
     * 255, 128, 0. Malformed text throws NumberFormatException or StringIndexOutOfBoundsException,
     * and a component above 255 makes the Color constructor throw IllegalArgumentException.
     */
    public Color parseColor(String value) {
        int r = 0, g = 0, b = 0;
        Color c = null;
        if (value.indexOf(",") != -1) {
            StringTokenizer st = new StringTokenizer(value, ",");
            r = Integer.parseInt(st.nextToken());
            g = Integer.parseInt(st.nextToken());
            b = Integer.parseInt(st.nextToken());
        } else {
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            r = Integer.parseInt(value.substring(0, 2), 16);
            g = Integer.parseInt(value.substring(2, 4), 16);
            b = Integer.parseInt(value.substring(4, 6), 16);
        }
        c = new Color(r, g, b);
        return c;
    }

    public String getMsVmBuild() {
        String build = "0";
        try {
            System.out.println("Loaded Microsoft VM detector");
            // On VMs without this class the lookup throws. Catching Throwable also covers linkage
            // errors from the import, and the result is "0". The message above prints on every VM,
            // before the probe.
            Class.forName("com.ms.util.SystemVersionManager");
            Properties prop = SystemVersionManager.getVMVersion();
            // If the property is absent this returns null, and parseInt in checkMicrosoftVm then
            // throws.
            build = prop.getProperty("BuildIncrement");
        } catch (Throwable t) {
            build = "0";
        }
        return build;
    }

    public Frame getParentFrame() {
        Component parent = getParent();
        // Walks up the container chain. The result is null when no ancestor is a Frame, and the
        // cast leaves that null unchanged.
        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }

        return (Frame) parent;
    }

    public String commonDirectory(Vector files) {
        // An empty list gives "". Otherwise the search starts from the directory of the first
        // path, that is, everything before its last separator.
        if (files.size() == 0) {
            return "";
        }
        String commonRoot = "";

        String separator = System.getProperty("file.separator");

        String firstFile = (String) files.elementAt(0);

        try {
            // A first path with no separator makes lastIndexOf return -1 and substring throw,
            // giving "\\".
            commonRoot = firstFile.substring(0, firstFile.lastIndexOf(separator));
        } catch (Exception err) {
            return "\\";
        }

        // Trims the root one trailing segment at a time until the other path starts with it.
        // Example with "/": "/a/b/x" and "/a/c/y" start at "/a/b" and trim to "/a". The test
        // compares text prefixes, not whole path segments.
        for (int i = 1; i < files.size(); i++) {
            String otherFile = (String) files.elementAt(i);
            if (!otherFile.startsWith(commonRoot)) {
                while (!otherFile.startsWith(commonRoot)) {
                    try {
                        // Once the root has no separator left, substring throws and "\\" is
                        // returned.
                        commonRoot = commonRoot.substring(0, commonRoot.lastIndexOf(separator));
                    } catch (Exception err) {
                        return "\\";
                    }
                }
            }
            // An empty root is a prefix of every path, so the remaining files cannot change it.
            if (commonRoot.equals("")) {
                break;
            }
        }
        // On Windows, a bare drive such as "C:" becomes "C:\". Example: "C:\a\f" and "C:\b\g" trim
        // to "C:" and return "C:\".
        if (separator.equals("\\") && commonRoot.length() == 2) {
            commonRoot += "\\";
        }
        return commonRoot;
    }

    public void loadSettings() {
        // new Boolean(String) yields true only for "true" in any case. A bad maxRetries or
        // waitRetry value throws NumberFormatException and leaves the fields after it, including
        // showRateAndTime, unassigned.
        debugMode = new Boolean(getParameterOrDefault("DEBUG", "false")).booleanValue();
        showServerName = new Boolean(getParameterOrDefault("showservername", "true")).booleanValue();
        showTotalProgress = new Boolean(getParameterOrDefault("totalProgress", "true")).booleanValue();
        logUrl = getParameterOrDefault("sendLogsToURL", "");
        // These defaults, 1 retry and 3000 ms, replace the field initializers.
        maxRetries = Integer.parseInt(getParameterOrDefault("maxRetries", "1"));
        retryWaitMillis = Long.parseLong(getParameterOrDefault("waitRetry", "3000"));
        showRateAndTime = new Boolean(getParameterOrDefault("showRateAndTimeRemaining", "true")).booleanValue();
    }

    public boolean sendLogs(String logs) {
        if (isSunJvm() || isApple()) {
        }
        // Nothing is posted when sendLogsToURL was not given.
        if (logUrl.equals("")) {
            return false;
        }
        try {
            if (!logUrl.startsWith("http://") && !logUrl.startsWith("https://") &&
                    !logUrl.startsWith("file://")) {
                // The resolved absolute URL is stored back into logUrl, so later calls skip this
                // step.
                logUrl = getCodeBase().toString() + logUrl;
            }

            // Sends a form body "logs=<encoded text>". The one-argument encode uses the platform
            // default charset.
            logs = "logs=" + URLEncoder.encode(logs);
            System.out.println("Sending logs to: " + logUrl);
            URL url = new URL(logUrl);
            URLConnection urlCon = null;

            urlCon = url.openConnection();
            urlCon.setDoInput(true);
            urlCon.setDoOutput(true);
            urlCon.setUseCaches(false);
            urlCon.setDefaultUseCaches(false);
            urlCon.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            DataOutputStream printout = new DataOutputStream(urlCon.getOutputStream());
            printout.writeBytes(logs);
            printout.writeBytes("\r\n");
            printout.flush();
            printout.close();
            // Reading the response completes the request. Its bytes are echoed unchanged to
            // standard output.
            InputStream is = urlCon.getInputStream();
            BufferedInputStream buffer = new BufferedInputStream(is);
            int i;
            int j = 0;
            while ((i = buffer.read()) != -1) {
                System.out.write(i);
            }
            buffer.close();
            // Only on an Apple VM is the connection explicitly disconnected, via a cast to
            // HttpURLConnection. Any exception in this block is caught and the method returns
            // false.
            if (isApple()) {
                ((HttpURLConnection) urlCon).disconnect();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Log post failed.");
        }
        return false;
    }

    /**
     * Loads the bundled English table and copies in every key the selected language lacks. Any
     * failure is ignored silently, leaving languageProperties unchanged.
     */
    private void loadDefaultLanguage() {
        if (debugMode) {
            System.out.println("verifying language....");
        }
        Properties defaultProps = new Properties();
        InputStream is = null;
        String path = "/lang_en.txt";
        try {
            if (debugMode) {
                System.out.println("loading defaults....");
            }
            if (isSunJvm()) {
                // If getResource returns null, openConnection throws NullPointerException, and the
                // empty catch below swallows it.
                URLConnection aConn = this.getClass().getResource(path).openConnection();
                aConn.setUseCaches(true);
                is = aConn.getInputStream();
                defaultProps.load(is);
                is.close();
            } else {
                if (debugMode) {
                    System.out.println("attempting to load language from jar file....");
                }
                is = this.getClass().getResourceAsStream(path);
                defaultProps.load(is);
                is.close();
            }
        } catch (Exception err) {
        }

        //properties for the selected language will overwrite the defaults
        for (Enumeration keys = defaultProps.keys(); keys.hasMoreElements();) {
            Object o = keys.nextElement();
            // Only missing keys are added, so a translated entry is never replaced by the English
            // one.
            if (!languageProperties.containsKey(o)) {
                languageProperties.put(o, defaultProps.get(o));
            }
        }

    }

    public void loadLanguage() {
        // The file name is built from the language code. Example: "de" becomes "/lang_de.txt"
        // fetched relative to the code base, while "en" is read from the jar.
        String language = getParameterOrDefault("language", "en");
        String path = "/lang_" + language + ".txt";
        if (debugMode) {
            System.out.println("Loading language: " + path);
        }
        try {
            if (language.equals("en")) {
                if (isSunJvm()) {
                    URLConnection aConn = this.getClass().getResource(path).openConnection();
                    aConn.setUseCaches(true);
                    InputStream is = aConn.getInputStream();
                    // load adds to the existing table, and an entry for the same key replaces the
                    // earlier value.
                    languageProperties.load(is);
                    is.close();
                } else {
                    if (debugMode) {
                        System.out.println("attempting to load language from jar file....");
                    }
                    InputStream is = this.getClass().getResourceAsStream(path);
                    languageProperties.load(is);
                    is.close();
                }
            } else {
                String theUrl = getCodeBase().toString() + path;
                URL url = new URL(theUrl);
                URLConnection urlCon = url.openConnection();
                InputStream is = urlCon.getInputStream();
                languageProperties.load(is);
                is.close();
            }
        } catch (Exception e) {

            // Any failure, including a missing resource giving a null stream, retries once from
            // the code base. For languages other than English this repeats the same URL.
            try {
                if (debugMode) {
                    System.out.println("attempting to load language from codebase....");
                }
                String theUrl = getCodeBase().toString() + path;
                URL url = new URL(theUrl);
                URLConnection urlCon = url.openConnection();
                InputStream is = urlCon.getInputStream();
                languageProperties.load(is);
                is.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Always runs, even when both load attempts failed, so the English entries fill every gap.
        loadDefaultLanguage();
    }

    /**
     * Setter for property loadFromCodeBase.
     * @param loadFromCodeBase New value of property loadFromCodeBase.
     */
    public void setLoadFromCodeBase(boolean loadFromCodeBase) {
        // When set, loadImage() loads from the code base instead of the jar.
        this.loadFromCodeBase = loadFromCodeBase;
    }

    /**
     * Getter for property loadFromCodeBase.
     * @return Value of property loadFromCodeBase.
     */
    public boolean isLoadFromCodeBase() {
        // Read by loadImage to choose between the jar and the code base.
        return loadFromCodeBase;
    }

    /**
     * Getter for property caseName.
     * @return Value of property caseName.
     */
    public String getCaseName() {
        return caseName;
    }

    /**
     * Setter for property caseName.
     * @param caseName New value of property caseName.
     */
    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }
    private String caseName;
}

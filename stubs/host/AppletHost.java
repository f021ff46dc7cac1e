// Stand-in for the browser's Java plug-in that hosts the applet: it reads the page's <param>
// values from a file (name=value per line, names matched ignoring case), puts the real applet in
// a Frame, hands it an AppletStub and AppletContext, calls init() and start(), and stop() and
// destroy() when the window closes. showDocument prints where the browser would navigate.
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import unlimited.ftp.UUploadCart;

public class AppletHost implements AppletStub, AppletContext {
    private final Hashtable params = new Hashtable();
    private final Applet applet;
    private final Frame frame = new Frame("Upload");

    public AppletHost(Hashtable pageParams, Applet applet) {
        Enumeration names = pageParams.keys();
        while ( names.hasMoreElements() ) {
            String name = (String) names.nextElement();
            params.put(name.toLowerCase(), pageParams.get(name));
        }
        this.applet = applet;
        applet.setStub(this);
        frame.add(applet);
        frame.setSize(640, 480);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    public static Hashtable readParams(File file) throws IOException {
        Hashtable params = new Hashtable();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for ( String line = in.readLine(); line != null; line = in.readLine() ) {
                int eq = line.indexOf('=');
                if ( eq > 0 && !line.startsWith("#") ) {
                    params.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } finally {
            in.close();
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        new AppletHost(readParams(new File(args.length > 0 ? args[0] : "example.params")), new UUploadCart());
    }

    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public boolean isActive() {
        return frame.isDisplayable();
    }

    /**
     * The document base is the working directory here, while a browser plug-in gives the page's
     * URL.
     */
    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new File(System.getProperty("user.dir")).toURI().toURL();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return (String) params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }

    /**
     * No audio here: always null, where a plug-in loads the clip.
     */
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * Null for every name, even this applet's own, whereas a plug-in finds applets on the page by
     * name.
     */
    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        Vector applets = new Vector();
        applets.add(applet);
        return applets.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    /**
     * Streams are not kept: setStream discards its arguments and getStreamKeys gives null, where a
     * plug-in stores and lists them.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }
}

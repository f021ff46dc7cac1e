/*
 * Adds a zip-and-upload operation to an FTP session. createZip expands each requested path into a
 * file list, checks the connection and busy state, and then starts a worker thread. The worker
 * either transfers a lone zip entry directly, or builds a new archive with ZipBuilder and starts a
 * second thread running a TransferTask for that file. The busy dialog opened on the calling thread
 * is hidden by the worker. Failures are displayed and, unless redirected, also reported in a
 * dialog. remotePath is handed to ZipBuilder as the remote base.
 */
package unlimited.ftp;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.File;
import java.util.Vector;
import unlimited.util.StateModel;
import unlimited.zip.ZipBuilder;

public class ZipCart extends FtpSession3 {
    private String remotePath = "/";

    /**
     * Returns once the worker thread starts, so errors while building or transferring never reach
     * the caller; only exceptions thrown while listing the paths propagate.
     */
    public void createZip(final String destZip, final boolean keepPaths, Vector pathList) throws Exception {
        eventListener.showBusyDialog(eventListener.getProperties().getProperty("DIALOG.BUSY.CREATINGZIP") + "...");
        Vector files = new Vector();
        for (int i = 0; i < pathList.size(); i++) {
            String path = (String) pathList.elementAt(i);
            // Each path's listing is added to the running list, and appendAll's result replaces
            // the vector every time.
            files = appendAll(files, listPath(path));
        }
        // Checked after listing; if it fails, the busy dialog is hidden and nothing is created.
        if (!ensureConnected() || busy) {
            eventListener.hideBusyDialog();
            return;
        }
        final File destFile = new File(destZip);
        class ZipTask implements Runnable {
            File file;
            boolean keepPaths;
            Vector entries;
            StateModel progress = null;

            public ZipTask(File file, boolean keepPaths, Vector entries) {
                this.file = file;
                this.entries = entries;
                this.keepPaths = keepPaths;
            }

            public void run() {
                // Outside connection modes 2 and 3, the com.ms.security permissions are asserted
                // before any network or file access.
                if (getConnectionMode() != 2 && getConnectionMode() != 3) {
                    PolicyEngine.assertPermission(PermissionID.NETIO);
                    PolicyEngine.assertPermission(PermissionID.FILEIO);
                    PolicyEngine.assertPermission(PermissionID.PROPERTY);
                    PolicyEngine.assertPermission(PermissionID.EXEC);
                    PolicyEngine.assertPermission(PermissionID.UI);
                }
                boolean failed = false;
                try {
                    TransferTask job = null;
                    // A single zip entry is transferred as it is
                    if (entries.size() == 1 && entries.elementAt(0).toString().endsWith("zip"))
                        job = new TransferTask(ZipCart.this, entries);
                    else {
                        // a root of "\" means no base path
                        String zipRoot = getLocalPath();
                        if (zipRoot.equals("\\")) zipRoot = "";

                        // create the zip file
                        ZipBuilder.build(file, keepPaths, zipRoot, entries, getSession(), ZipCart.this.remotePath);
                        // Hidden once the archive is written; the finally block hides it again,
                        // which also covers the direct-transfer and failure paths.
                        eventListener.hideBusyDialog();

                        // transfer the new zip file
                        Vector destFiles = new Vector();
                        destFiles.addElement(file.getAbsolutePath());
                        job = new TransferTask(ZipCart.this, destFiles);
                        // Marks the transfer as carrying a generated archive, unlike the direct
                        // single-entry case.
                        job.setZipped(true);
                    }
                    // start the job
                    Thread runner = new Thread(job);
                    // The transfer runs on its own thread, so its errors are not caught by this
                    // try block.
                    runner.start();
                } catch (Exception e) {
                    failed = true;
                    eventListener.display(e);
                } finally {
                    eventListener.hideBusyDialog();
                    // Without a redirect the user sees a dialog.
                    if (failed && !eventListener.redirectOtherError()) {
                        eventListener.showMessageDialog("Error", "Could not create Zip file");
                    }

                }
            }
        }
        ;
        // start the job
        Thread runner = new Thread(new ZipTask(destFile, keepPaths, files));
        runner.start();
    }

    public void setRemotePath(String path) {
        remotePath = path;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /**
     * Lets the local ZipTask pass the outer session to ZipBuilder.
     */
    FtpSession3 getSession() {
        return this;
    }
}

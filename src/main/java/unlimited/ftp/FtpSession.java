/*
 * Declares the operations of an FTP client session: connection state, login, directory navigation,
 * and buffered readers, writers and streams for download, upload, append and listing. It also
 * covers file and directory management, site and raw commands, and transfer settings. Operations
 * that talk to the server declare IOException, while passive mode, transfer mode, buffer size and
 * resume are plain setters and getters. Each open method hands back an already buffered stream,
 * and a download can start at a byte offset.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public interface FtpSession {

    public abstract void setPassiveMode(boolean passive);

    public abstract boolean isConnected();

    public abstract String getLastReply();

    public abstract String getUser();

    public abstract void disconnect()
            throws IOException;

    public abstract void login(String user, String password)
            throws IOException;

    public abstract void changeDirectory(String path)
            throws IOException;

    public abstract BufferedReader openReader(String path)
            throws IOException;

    public abstract BufferedInputStream openInputStream(String path)
            throws IOException;

    /**
     * Like openInputStream, but reading starts at the given byte offset into the remote file.
     */
    public abstract BufferedInputStream openInputStreamAt(String path, long offset)
            throws IOException;

    public abstract BufferedWriter openWriter(String path)
            throws IOException;

    public abstract BufferedOutputStream openOutputStream(String path)
            throws IOException;

    public abstract BufferedWriter openAppendWriter(String path)
            throws IOException;

    public abstract BufferedOutputStream openAppendStream(String path)
            throws IOException;

    public abstract BufferedInputStream openListStream()
            throws IOException;

    public abstract BufferedInputStream openListing()
            throws IOException;

    public abstract BufferedInputStream openListing(String path)
            throws IOException;

    public abstract void abort()
            throws IOException;

    public abstract boolean isBusy();

    public abstract void makeDirectory(String path)
            throws IOException;

    public abstract void renameFile(String from, String to)
            throws IOException;

    public abstract void deleteFile(String path)
            throws IOException;

    /**
     * Announces the size of the next upload.
     */
    public abstract void allocate(long size)
            throws IOException;

    /**
     * Reports its outcome as a boolean, unlike changeDirectory, which can signal failure only by
     * throwing.
     */
    public abstract boolean changeToParentDirectory()
            throws IOException;

    /**
     * Declares IOException, so the liveness check itself may communicate with the server.
     */
    public abstract boolean isAlive()
            throws IOException;

    public abstract void reconnect()
            throws IOException;

    public abstract void finish()
            throws IOException;

    public abstract void removeDirectory(String path)
            throws IOException;

    public abstract void setPermissions(String permissions)
            throws IOException;

    public abstract void sendSiteCommand(String command)
            throws IOException;

    public abstract void quit()
            throws IOException;

    public abstract void noop()
            throws IOException;

    public abstract void resetTransfer()
            throws IOException;

    /**
     * Pairs with getLastReply to expose the most recent command and the server's answer to it.
     */
    public abstract String getLastCommand();

    public abstract void setTransferMode(int mode);

    public abstract void setBufferSize(int size);

    public abstract int getBufferSize();

    public abstract int getTransferMode();

    public abstract void setResumeEnabled(boolean enabled);

    public abstract boolean isResumeEnabled();

    /**
     * Sends the given command line as it is.
     */
    void sendRawCommand(String line)
            throws IOException;
}

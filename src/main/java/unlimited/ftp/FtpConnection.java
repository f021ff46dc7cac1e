package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The engine's connection type: an FtpSession that keeps the last server reply and the last
 * command. getLastReply() gives that reply text (code first, each line ending in "\n") and
 * getLastCommand() the command, password masked. setPassiveMode(true) selects passive data
 * connections for the next transfers, false active ones.
 */
public abstract class FtpConnection implements FtpSession {
    String reply = "";
    String command = "";
    String user = "";
    boolean passive;
    boolean debug;
    int bufferSize;
    int transferMode = FtpView.MODE_BINARY;
    boolean resumeEnabled;

    public String getLastReply() {
        return reply;
    }

    public String getLastCommand() {
        return command;
    }

    public String getUser() {
        return user;
    }

    public void setPassiveMode(boolean passive) {
        this.passive = passive;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setTransferMode(int mode) {
        transferMode = mode;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    /** Control connection open */
    public abstract boolean isOpen();

    /** TYPE A; true when a TYPE command was sent, false when already in that type */
    public abstract boolean setAscii() throws IOException;

    /** TYPE I, as setAscii */
    public abstract boolean setBinary() throws IOException;

    public abstract void printWorkingDirectory() throws IOException;

    public abstract BufferedInputStream openDirInfoStream() throws IOException;

    public abstract BufferedOutputStream openUploadStream(String path) throws IOException;

    public abstract BufferedWriter openAsciiUploadStream(String path) throws IOException;

    public abstract BufferedWriter openAsciiAppendStream(String path) throws IOException;
}

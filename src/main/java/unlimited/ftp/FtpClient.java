/*
 * Speaks FTP over one control socket: send writes each command line, and readReply collects the
 * whole reply, stores it in the inherited reply field and returns its first digit. Transfer
 * commands go through openData, which sets up a passive (PASV) or active (PORT) data socket. When
 * the server answers 1xx, openData sets pending, so the later completion reply is read by
 * readTransferReply or by the next send. The constructor reads the greeting, so login and other
 * commands can follow at once. The type field caches the last TYPE, so repeated setAscii or
 * setBinary calls send nothing.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import unlimited.util.SocketConnector;

/**
 * A direct FTP connection over java.net sockets. Refused commands throw FtpRemoteException; a
 * data connection that cannot be set up throws a plain IOException, so the caller can switch
 * between active and passive. The completion reply of a transfer is read by readTransferReply,
 * or before the next command.
 */
public class FtpClient extends FtpConnection {
    /**
     * Control connection; it is null only when the no-argument constructor was used, and
     * isConnected reports that as not connected.
     */
    Socket socket;
    BufferedReader in;
    Writer out;
    int connectTimeout;
    int dataTimeout;
    /**
     * SO_LINGER seconds that openData copies onto each data socket; -1 means not set.
     */
    int soLinger = -1;
    /**
     * Last TYPE the server accepted; it is empty until the first setAscii or setBinary, so that
     * first call always sends TYPE.
     */
    String type = "";
    /**
     * True while a transfer's completion reply, such as 226, is still unread on the control
     * connection; openData sets it from a 1xx answer, and readTransferReply and close clear it.
     */
    boolean pending;

    /**
     * Opens nothing and leaves socket null; ForwardingConnection reaches it through its implicit
     * super() call.
     */
    FtpClient() {
    }

    /** Connects and reads the greeting; a greeting that is not 2xx throws FtpProtocolException */
    public FtpClient(String host, int port, int connectTimeout, int socketTimeout, int dataTimeout,
            boolean keepAlive, boolean passive) throws IOException {
        this.connectTimeout = connectTimeout;
        this.dataTimeout = dataTimeout;
        this.passive = passive;
        // A negative connect timeout is passed on as 0.
        socket = SocketConnector.connect(host, port, Math.max(connectTimeout, 0));
        // A value of zero or less leaves the read timeout of the control socket unset here.
        if ( socketTimeout > 0 ) {
            socket.setSoTimeout(socketTimeout);
        }
        socket.setKeepAlive(keepAlive);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        // Control traffic is read and written as UTF-8, while the text data streams use
        // ISO-8859-1.
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        // The greeting must start with 2, as in "220 ready"; a "120" or an error reply closes the
        // socket before throwing.
        if ( readReply() != 2 ) {
            close();
            throw new FtpProtocolException(reply.trim());
        }
    }

    /** SO_LINGER in seconds for the control and data sockets; -1 leaves it off */
    public void setSoLinger(int linger) throws SocketException {
        soLinger = linger;
        // Only the control socket changes now; data sockets take the value when openData creates
        // them.
        if ( linger >= 0 ) {
            socket.setSoLinger(true, linger);
        }
    }

    /** Reads one reply, all its lines, and returns its first digit */
    int readReply() throws IOException {
        String line = in.readLine();
        if ( line == null ) {
            throw new EOFException("Connection closed by server");
        }
        String text = line + "\n";
        // A '-' as fourth character marks a multi-line reply, which runs to the first line that
        // starts with the same code and a space. For "230-Welcome", "230-Rules", "230 OK", all
        // three lines are kept and the digit comes from "230 OK".
        if ( line.length() > 3 && line.charAt(3) == '-' ) {
            String end = line.substring(0, 3) + " ";
            while (!line.startsWith(end)) {
                line = in.readLine();
                if ( line == null ) {
                    throw new EOFException("Connection closed by server");
                }
                text += line + "\n";
            }
        }
        // The text is stored before the code is checked, so getLastReply shows even a malformed
        // reply that throws below.
        reply = text;
        if ( debug ) {
            System.out.print(reply);
        }
        // Only the last line is checked: it needs at least three characters and a first digit from
        // 1 to 5, so "600 x" or "ok" throw FtpProtocolException.
        if ( line.length() < 3 || line.charAt(0) < '1' || line.charAt(0) > '5' ) {
            throw new FtpProtocolException(line);
        }
        return line.charAt(0) - '0';
    }

    /** Sends a command line and returns the first digit of the reply */
    int send(String line) throws IOException {
        // Any completion reply left from a transfer is read first, so it is never taken as the
        // answer to this command.
        readTransferReply();
        // Only the recorded command is masked, for getLastCommand and debug output; the real
        // password is still written below.
        command = line.startsWith("PASS ") ? "PASS ****" : line;
        if ( debug ) {
            System.out.println(command);
        }
        // FTP command lines end in CR LF, and the flush sends the line before the blocking read of
        // the reply.
        out.write(line + "\r\n");
        out.flush();
        return readReply();
    }

    /** Sends a command that must not be refused */
    void command(String line) throws IOException {
        // Codes 1, 2 and 3 pass, so an intermediate reply such as 350 after RNFR counts as
        // success; 4xx and 5xx throw with the reply text.
        if ( send(line) > 3 ) {
            throw new FtpRemoteException(reply.trim());
        }
    }

    /** Reads the completion reply of the last transfer, if one is due; a refusal does not throw */
    public void readTransferReply() throws IOException {
        // The flag is cleared before reading, so a failed read does not leave it set for every
        // later send; a refusal such as 426 ends up only in getLastReply.
        if ( pending ) {
            pending = false;
            readReply();
        }
    }

    /** Opens the data connection for a transfer command; its completion reply is left pending */
    Socket openData(String line) throws IOException {
        Socket data = null;
        ServerSocket server = null;
        try {
            if ( passive ) {
                if ( send("PASV") != 2 ) {
                    throw new IOException(reply.trim());
                }
                Matcher m = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)").matcher(reply);
                if ( !m.find() ) {
                    throw new IOException(reply.trim());
                }
                data = new Socket();
                data.connect(new InetSocketAddress(m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4),
                        Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6))), Math.max(connectTimeout, 0));
            } else {
                // Port 0 lets the system pick a free port, with a backlog of one, on the local
                // address of the control connection.
                server = new ServerSocket(0, 1, socket.getLocalAddress());
                byte[] a = socket.getLocalAddress().getAddress();
                int p = server.getLocalPort();
                // The & 255 turns Java's signed bytes into 0 to 255 (byte -64 becomes 192), and
                // the port is split into high and low byte, so 50000 is sent as 195,80.
                if ( send("PORT " + (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + ","
                        + (a[3] & 255) + "," + (p >> 8) + "," + (p & 255)) != 2 ) {
                    throw new IOException(reply.trim());
                }
            }
            int code = send(line);
            // A 425 means the data connection failed, and it throws a plain IOException so the
            // caller can retry in the other mode; any other code above 2, 3xx included, throws
            // FtpRemoteException.
            if ( reply.startsWith("425") ) {
                throw new IOException(reply.trim());
            } else if ( code > 2 ) {
                throw new FtpRemoteException(reply.trim());
            }
            // Only a 1xx answer promises a later completion reply; after a 2xx nothing is left to
            // read.
            pending = code == 1;
            if ( server != null ) {
                // An accept without a timeout would wait forever for a server that cannot connect
                server.setSoTimeout(dataTimeout > 0 ? dataTimeout : connectTimeout > 0 ? connectTimeout : 20000);
                data = server.accept();
            }
            // dataTimeout limits reads on the data socket in both modes.
            if ( dataTimeout > 0 ) {
                data.setSoTimeout(dataTimeout);
            }
            if ( soLinger >= 0 ) {
                data.setSoLinger(true, soLinger);
            }
            return data;
        } catch (IOException x) {
            // On any failure the half-made data socket is closed before the exception goes on.
            if ( data != null ) {
                data.close();
            }
            throw x;
        } finally {
            // The listening socket serves only the one accept and is closed in every case; the
            // accepted socket stays open for the caller.
            if ( server != null ) {
                server.close();
            }
        }
    }

    BufferedInputStream openInput(String line) throws IOException {
        // Closing the returned stream ends the transfer; readTransferReply or the next command
        // then reads the completion reply.
        return new BufferedInputStream(openData(line).getInputStream());
    }

    BufferedOutputStream openOutput(String line) throws IOException {
        return new BufferedOutputStream(openData(line).getOutputStream());
    }

    BufferedWriter openTextOutput(String line) throws IOException {
        // ISO-8859-1 writes each char below 256 as one byte.
        return new BufferedWriter(new OutputStreamWriter(openData(line).getOutputStream(), "ISO-8859-1"));
    }

    void close() throws IOException {
        // pending is cleared so that isBusy reports false once the socket is closed.
        pending = false;
        socket.close();
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public boolean isOpen() {
        return isConnected();
    }

    public boolean isBusy() {
        return pending;
    }

    public void login(String user, String password) throws IOException {
        // The user name is recorded before the server answers, so getUser returns it even after a
        // refused login.
        this.user = user;
        int code = send("USER " + user);
        // A 3 after USER asks for the password, and a 2 means the server accepts the user without
        // one; any other final code throws.
        if ( code == 3 ) {
            code = send("PASS " + password);
        }
        if ( code != 2 ) {
            throw new FtpRemoteException(reply.trim());
        }
    }

    /** QUIT, then the sockets are closed */
    public void disconnect() throws IOException {
        try {
            send("QUIT");
        } finally {
            // close runs even when QUIT fails or the server has already gone.
            close();
        }
    }

    public void quit() throws IOException {
        disconnect();
    }

    /** Closes the connection at once, without QUIT */
    public void abort() throws IOException {
        close();
    }

    public void reconnect() throws IOException {
        throw new FtpException("Reconnecting is done by the session");
    }

    /** Reads what the last transfer left unread and checks that the server still answers */
    public void resetTransfer() throws IOException {
        readTransferReply();
        noop();
    }

    public void finish() throws IOException {
        readTransferReply();
    }

    public boolean isAlive() throws IOException {
        // noop throws on a 4xx or 5xx reply or a broken connection, so this method returns true or
        // throws and never returns false.
        noop();
        return true;
    }

    public void noop() throws IOException {
        command("NOOP");
    }

    public void printWorkingDirectory() throws IOException {
        command("PWD");
    }

    public void changeDirectory(String path) throws IOException {
        command("CWD " + path);
    }

    /** Goes up one remote directory (CDUP) */
    public boolean changeToParentDirectory() throws IOException {
        command("CDUP");
        return true;
    }

    public void makeDirectory(String path) throws IOException {
        command("MKD " + path);
    }

    public void removeDirectory(String path) throws IOException {
        command("RMD " + path);
    }

    public void renameFile(String from, String to) throws IOException {
        command("RNFR " + from);
        command("RNTO " + to);
    }

    public void deleteFile(String path) throws IOException {
        command("DELE " + path);
    }

    /** Announces the size of the next upload (ALLO) */
    public void allocate(long size) throws IOException {
        command("ALLO " + size);
    }

    /** SITE command; the SITE prefix is added unless the command has it */
    public void sendSiteCommand(String line) throws IOException {
        // The check ignores case: "site chmod 644 a" is sent as it is, while "CHMOD 644 a" becomes
        // "SITE CHMOD 644 a".
        command(line.toUpperCase().startsWith("SITE ") ? line : "SITE " + line);
    }

    public void setPermissions(String permissions) throws IOException {
        sendSiteCommand("CHMOD " + permissions);
    }

    /** Sends the given command line as it is */
    public void sendRawCommand(String line) throws IOException {
        command(line);
    }

    public boolean setAscii() throws IOException {
        return setType("A");
    }

    public boolean setBinary() throws IOException {
        return setType("I");
    }

    boolean setType(String t) throws IOException {
        // A type already in force sends nothing and returns false.
        if ( t.equals(type) ) {
            return false;
        }
        command("TYPE " + t);
        // type changes only after the server accepts, because command throws on a refusal.
        type = t;
        return true;
    }

    public BufferedInputStream openListing() throws IOException {
        return openInput("LIST");
    }

    public BufferedInputStream openListing(String path) throws IOException {
        return openInput("LIST " + path);
    }

    public BufferedInputStream openDirInfoStream() throws IOException {
        return openInput("NLST");
    }

    public BufferedInputStream openListStream() throws IOException {
        return openDirInfoStream();
    }

    public BufferedInputStream openInputStream(String path) throws IOException {
        return openInput("RETR " + path);
    }

    public BufferedInputStream openInputStreamAt(String path, long offset) throws IOException {
        // REST must get a 3xx, normally 350, before RETR is sent; otherwise nothing is opened and
        // FtpRemoteException carries the reply.
        if ( send("REST " + offset) != 3 ) {
            throw new FtpRemoteException(reply.trim());
        }
        return openInputStream(path);
    }

    public BufferedReader openReader(String path) throws IOException {
        // Bytes map one to one onto chars 0 to 255.
        return new BufferedReader(new InputStreamReader(openInputStream(path), "ISO-8859-1"));
    }

    public BufferedOutputStream openUploadStream(String path) throws IOException {
        return openOutput("STOR " + path);
    }

    public BufferedOutputStream openOutputStream(String path) throws IOException {
        return openUploadStream(path);
    }

    public BufferedOutputStream openAppendStream(String path) throws IOException {
        return openOutput("APPE " + path);
    }

    public BufferedWriter openAsciiUploadStream(String path) throws IOException {
        return openTextOutput("STOR " + path);
    }

    public BufferedWriter openWriter(String path) throws IOException {
        return openAsciiUploadStream(path);
    }

    public BufferedWriter openAsciiAppendStream(String path) throws IOException {
        return openTextOutput("APPE " + path);
    }

    public BufferedWriter openAppendWriter(String path) throws IOException {
        return openAsciiAppendStream(path);
    }
}

package unlimited.ftp;

import java.io.IOException;
import java.net.URL;

/**
 * A connection relayed through a vendor "forwarding agent". No agent is available, so the
 * constructor refuses with FtpProtocolException, which connect() reports as a connect error.
 * Nothing in the program selects this mode (the protocol stays MODE_DIRECT); the other members
 * are the ones the session calls on it.
 */
public class ForwardingConnection extends FtpClient {

    public ForwardingConnection(String host, int port, String forwardHost) throws IOException {
        throw new FtpProtocolException("no forwarding agent");
    }

    public void setUnixLikeRoot(boolean x) {
    }

    public void setSecureForward(boolean x) {
    }

    public void setLocalSaveMode(boolean x) {
    }

    public String getSecurityInfo() {
        return "Connection not secure";
    }

    public URL getSecureChannel() {
        return null;
    }

    public boolean isDirectUpload() {
        return true;
    }

    public void moveFilesToServer() throws IOException {
        throw new FtpProtocolException("no forwarding agent");
    }

    public void saveToWebServer() throws IOException {
        throw new FtpProtocolException("no forwarding agent");
    }
}

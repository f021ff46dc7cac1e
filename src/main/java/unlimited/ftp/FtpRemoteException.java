/*
 * FtpException subtype with only a message, created only within this package.
 */
package unlimited.ftp;

public class FtpRemoteException extends FtpException {
    FtpRemoteException(String message) {
        super(message);
    }
}

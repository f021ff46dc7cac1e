/*
 * FtpException subtype with only a message, created only within this package.
 */
package unlimited.ftp;

public class FtpProtocolException extends FtpException {
    FtpProtocolException(String message) {
        super(message);
    }
}

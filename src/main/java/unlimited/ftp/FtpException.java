/*
 * Checked FTP failure, catchable as IOException, created only within this package.
 */
package unlimited.ftp;

import java.io.IOException;

public class FtpException extends IOException {
    FtpException(String message) {
        super(message);
    }
}

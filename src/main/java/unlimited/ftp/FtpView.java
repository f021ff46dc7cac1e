/*
 * A callback interface through which FTP code reaches its user interface. It covers event
 * delivery, text and error display, and busy, progress and confirmation dialogs. It also answers
 * queries for the transfer mode, batch mode, shared properties and whether each kind of outcome is
 * redirected instead of shown.
 */
package unlimited.ftp;

import java.util.Properties;
import unlimited.util.StateModel;
import unlimited.util.ToggleModel;

public interface FtpView {

    public static int MODE_NONE = 0;
    public static int MODE_BINARY = 1;
    public static int MODE_ASCII = 2;
    public static int MODE_AUTO = 3;

    public abstract void handleUFTPEvent(FtpEvent event);

    public abstract void display(String text);

    public abstract void display(Throwable t);

    public abstract void showMessageDialog(String title, String message);

    public abstract void showBusyDialog(String message);

    public abstract void showBusyDialog(ToggleModel task, String message);

    public abstract void showProgressDialog(StateModel model);

    public abstract boolean showConfirm(String title, String message);

    /**
     * Returns an int rather than a boolean, so more than two answers can be reported.
     */
    int showConfirmMultiple(String title, String message);

    int showConfirmResume(String title, String message);

    public abstract void hideBusyDialog();

    public abstract int getMode();

    public abstract boolean isBatchMode();

    public abstract Properties getProperties();

    /**
     * These flags let callers skip their own dialogs when an outcome is redirected.
     */
    public abstract boolean redirectSuccess();

    public abstract boolean redirectError();

    public abstract boolean redirectCancel();

    public abstract boolean redirectOtherError();
}

/*
 * Drives UUploadCart end to end through its AWT components. Each test builds page parameters with
 * start, hands them and a new cart to host.AppletHost, presses buttons and list rows by
 * dispatching events, and then checks the cart's fields, labels and dialogs. Presses run on a
 * separate thread because a handler may open a modal dialog that blocks the thread that dispatched
 * it. await polls for results that arrive asynchronously, closeDialog finds a dialog by title,
 * reads its message and dismisses it, and close shuts the host after each test. UploadTest reuses
 * these helpers by creating an instance and assigning dir itself.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unlimited.ui.ImageLabel;
import unlimited.ui.WrappedText;

/** The applet as the host stand-in runs it, driven through its own listeners. Needs a display. */
class UUploadCartTest {
    /**
     * JUnit creates this folder for each test, and start always passes it as LOCALDIR. UploadTest
     * assigns the field by hand, so the helpers read it at call time.
     */
    @TempDir
    Path dir;
    /**
     * Set by start and closed in close; it stays null if a test never calls start, or after a test
     * has closed it itself.
     */
    host.AppletHost host;
    UUploadCart cart;

    /**
     * params are name/value pairs read two at a time, so an odd count fails at params[i + 1]. They
     * are put after LOCALDIR, so a later pair with the same name wins: start("maxfiles", "1",
     * "maxsize", "1000") gives a table of three entries. A null name or value is rejected by
     * Hashtable.
     */
    UUploadCart start(String... params) {
        Hashtable page = new Hashtable();
        page.put("LOCALDIR", dir.toString());
        for ( int i = 0; i < params.length; i += 2 ) {
            page.put(params[i], params[i + 1]);
        }
        cart = new UUploadCart();
        host = new host.AppletHost(page, cart);
        return cart;
    }

    @AfterEach
    void close() {
        // The null check skips tests that never started a host, and tests that closed it and set
        // it to null, so close is not called twice.
        if ( host != null ) {
            host.close();
        }
    }

    /**
     * Creates the parent folders first, so nested names such as "sub/inner.txt" work. The file is
     * size zero bytes and replaces any file already there.
     */
    Path file(String name, int size) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, new byte[size]);
        return p;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 checks 50 ms apart, about 20 seconds. The assertion checks once more after
        // the loop, so a condition that turns true on the last sleep still passes.
        for ( int i = 0; i < 400 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** Presses the mouse on a component from another thread, as modal dialogs may block it. */
    static void press(Component c, int clicks) throws InterruptedException {
        Thread t = new Thread(() -> {
            for ( int i = 0; i < clicks; i++ ) {
                // Every press is a MOUSE_PRESSED at (2, 2) with a click count of 1, so clicks = 2
                // sends two separate presses, not one event with a count of 2.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false));
            }
        });
        t.start();
        // Waits at most 300 ms. If the handler is held in a modal dialog, the thread stays parked
        // and the test goes on to deal with the dialog.
        t.join(300);
    }

    void pressEntry(String label, int clicks) throws InterruptedException {
        // Scans the tree rows from index 0 and stops only on an exact match, so callers pass
        // labels as listed, with the trailing slash for folders as in "sub/".
        for ( int i = 0; ; i++ ) {
            if ( cart.localTree.getLabel(i).equals(label) ) {
                press(cart.localTree.getItemAt(i), clicks);
                return;
            }
        }
    }

    void add(String name) throws InterruptedException {
        pressEntry(name, 1);
        addSelection();
    }

    void addSelection() throws InterruptedException {
        // Keeps the old task reference so that a task left finished by an earlier add cannot
        // satisfy the wait. Only a new addTask that has finished counts.
        UUploadCart.UploadTask before = cart.addTask;
        press(cart.addButton, 1);
        await(() -> cart.addTask != before && cart.addTask.isFinished());
    }

    /**
     * A modal dialog is visible a moment before its show() starts waiting; a press in between is
     * lost and leaves show() blocked, so presses wait for the dialog to settle.
     */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
    }

    /** Waits for the dialog, returns its message and closes it with its first button. */
    static String closeDialog(String title) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the dialog back.
        Dialog[] found = new Dialog[1];
        await(() -> {
            for ( Window w : Window.getWindows() ) {
                // Any showing Dialog with this exact title matches; if several do, the last one in
                // the window list is kept.
                if ( w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()) ) {
                    found[0] = (Dialog) w;
                }
            }
            return found[0] != null;
        });
        settle();
        // find searches depth first, so the message is the first WrappedText and the button
        // pressed is the first Button in component order.
        String text = ((WrappedText) find(found[0], WrappedText.class)).getText();
        Button ok = (Button) find(found[0], Button.class);
        ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
        // Waits for the dialog to hide, so the next lookup by the same title cannot find this
        // dialog again.
        await(() -> !found[0].isShowing());
        return text;
    }

    /**
     * Returns the first component of the given type in depth-first order, or null if there is
     * none. A matching container is returned as it is, without searching inside it.
     */
    static Component find(Container c, Class type) {
        for ( Component child : c.getComponents() ) {
            Component hit = type.isInstance(child) ? child : child instanceof Container ? find((Container) child, type) : null;
            if ( hit != null ) {
                return hit;
            }
        }
        return null;
    }

    List<String> captions() {
        // Casts each cart row to ImageLabel and returns its sub text in row order; any other kind
        // of child component makes the cast fail.
        return List.of(cart.cartList.getComponents()).stream().map(c -> ((ImageLabel) c).getSubText()).toList();
    }

    String stdout(Runnable r) {
        // System.out is swapped for an autoflushing capture and restored in finally, even if r
        // throws. Anything another thread prints in the meantime is captured too.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static boolean watcherRuns() {
        // Looks for any live thread that is a VolumeWatcher, among all the threads the JVM
        // reports.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof VolumeWatcher && t.isAlive());
    }

    @Test
    void startsUnlicensedWithBannersAndStopsOnClose() throws Exception {
        String key = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789AB";
        // start runs inside stdout, so the message printed during start about the KEY value is
        // captured.
        String out = stdout(() -> start("UUPLOADCART", "yes", "FormsBasic", "yes", "KEY", key));
        assertTrue(out.contains("Key: " + key + " not valid"), out);
        // The applet's layout puts a Label in NORTH and in SOUTH and a Panel in CENTER, and the
        // asserts read them from those positions.
        BorderLayout layout = (BorderLayout) cart.getLayout();
        assertEquals("U-Upload Cart 1.2.2 11/26/2004 1421", ((Label) layout.getLayoutComponent(BorderLayout.NORTH)).getText());
        assertEquals("Un-registered for non-commercial use only.", ((Label) layout.getLayoutComponent(BorderLayout.SOUTH)).getText());
        assertTrue(layout.getLayoutComponent(BorderLayout.CENTER) instanceof Panel);
        assertEquals("Start Upload", cart.uploadButton.getLabel());
        assertEquals("Upload List", cart.cartLabel.getText());
        // Without a valid key, upload prints a notice that the feature is only in the licensed
        // version.
        assertTrue(stdout(cart::upload).contains("only available in the licensed version"));
        assertTrue(watcherRuns());
        host.close();
        // Set to null so that close in @AfterEach does not close the host a second time.
        host = null;
        assertFalse(cart.running);
        // The watcher thread ends some time after running turns false, so its end is awaited.
        await(() -> !watcherRuns());
    }

    @Test
    void browsesIntoAFolderAndBackUp() throws Exception {
        file("sub/inner.txt", 5);
        file("top.txt", 5);
        start();
        assertTrue(cart.localTree.getFileNames().containsAll(List.of("sub/", "top.txt")));
        // A double press opens the folder. The path field changes asynchronously, so the test
        // waits for it.
        pressEntry("sub/", 2);
        await(() -> cart.localPathField.getText().equals(dir.resolve("sub").toString()));
        assertTrue(cart.localTree.getFileNames().contains("inner.txt"));
        assertFalse(cart.localTree.getFileNames().contains("top.txt"));
        press(cart.cdUpButton, 1);
        await(() -> cart.localPathField.getText().equals(dir.toString()));
        assertTrue(cart.localTree.getFileNames().contains("top.txt"));
        cart.localPathField.setText(dir.resolve("sub").toString());
        // Firing the field's action event opens the typed path. The very next line checks the
        // listing without await, so it is already filled when dispatchEvent returns.
        cart.localPathField.dispatchEvent(new ActionEvent(cart.localPathField, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(cart.localTree.getFileNames().contains("inner.txt"));
    }

    @Test
    void previewsAndAddsFilesWithCaptionsAndTotals() throws Exception {
        // A 40x30 GIF padded with zero bytes to exactly 1024 bytes, so its caption reads 1.0 KB.
        // The padding after the image data must not stop it decoding.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", gif);
        gif.write(new byte[1024 - gif.size()]);
        Files.write(dir.resolve("pic.gif"), gif.toByteArray());
        // 2560 bytes is 2.5 KB, and 1024 + 2560 = 3584 bytes, which is the 3.5 KB total checked
        // below.
        file("notes.txt", 2560);
        start();
        pressEntry("pic.gif", 2);
        assertNotNull(cart.previewImage);
        assertNotSame(cart.previewIcon, cart.previewImage);
        await(() -> cart.cartList.getItemCount() == 1 && cart.addTask.isFinished());
        // Selecting a file that is not an image makes previewImage fall back to the same object as
        // previewIcon.
        pressEntry("notes.txt", 1);
        assertSame(cart.previewIcon, cart.previewImage);
        // Paints the preview canvas into an off-screen image. It then scans the bottom fifth,
        // leaving 3-pixel margins, for any pixel that is not white, which is where the caption is
        // drawn.
        BufferedImage shown = new BufferedImage(cart.previewImageCanvas.getWidth(), cart.previewImageCanvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        cart.previewImageCanvas.paint(shown.createGraphics());
        boolean caption = false;
        for ( int y = shown.getHeight() * 4 / 5; y < shown.getHeight() - 3; y++ ) {
            for ( int x = 3; x < shown.getWidth() - 3; x++ ) {
                caption |= (shown.getRGB(x, y) & 0xffffff) != 0xffffff;
            }
        }
        assertTrue(caption, "the Preview Unavailable caption shows under the icon");
        addSelection();
        assertEquals(List.of(dir.resolve("pic.gif").toString(), dir.resolve("notes.txt").toString()), cart.cartList.getAllItems());
        // An image caption is its size in pixels followed by its size; a plain file gets only its
        // size, followed by a space.
        assertEquals(List.of("40x30 pixels (1.0 KB)", "(2.5 KB) "), captions());
        assertEquals("Upload List (2 file(s) / 3.5 KB)", cart.cartLabel.getText());
        assertTrue(cart.uploadButton.isEnabled());
    }

    @Test
    void anUnreadableBmpIsAddedAndTheAddEnds() throws Exception {
        Files.writeString(dir.resolve("bad.bmp"), "not a bitmap");
        Files.writeString(dir.resolve("worse.bmp"), "not a bitmap either");
        start();
        // bad.bmp is added alone first. Add All then adds both files, and bad.bmp still appears
        // only once in the list.
        add("bad.bmp");
        UUploadCart.UploadTask before = cart.addTask;
        press(cart.addAllButton, 1);
        await(() -> cart.addTask != before && cart.addTask.isFinished());
        assertEquals(List.of(dir.resolve("bad.bmp").toString(), dir.resolve("worse.bmp").toString()), cart.cartList.getAllItems());
        // Even though neither file decodes, the add ends with busy false, the button enabled again
        // and no busy dialog left.
        assertFalse(cart.busy);
        assertTrue(cart.addButton.isEnabled());
        assertNull(cart.busyDialog);
    }

    @Test
    void draggingStraightIntoTheCartAdds() throws Exception {
        file("a.txt", 10);
        start();
        pressEntry("a.txt", 1);
        Component row = cart.localTree.getItemAt(cart.localTree.getSelectedIndex());
        Point target = cart.cartScrollPane.getLocationOnScreen();
        Point from = row.getLocationOnScreen();
        // The position is relative to the row and points 10 px inside the cart scroll pane's
        // top-left corner. getLocationOnScreen needs both components to be on screen.
        MouseEvent drag = new MouseEvent(row, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, target.x - from.x + 10, target.y - from.y + 10, 0, false);
        // The same drag is sent twice, with a pause between them, before the release over the
        // cart.
        cart.localTree.mouseDragged(drag);
        Thread.sleep(100);
        cart.localTree.mouseDragged(drag);
        cart.localTree.mouseReleased(drag);
        await(() -> cart.cartList.getItemCount() == 1 && cart.addTask.isFinished());
    }

    @Test
    void aZipWhileDisconnectedClosesItsBusyDialog() throws Exception {
        start();
        // Called with an empty Vector while no server is connected; the busy dialog must be gone
        // once the call returns.
        cart.core.createZip(dir.resolve("cart.zip").toString(), false, new Vector());
        assertNull(cart.busyDialog);
    }

    @Test
    void hiddenPlainEntriesKeepRowsAndTheMouseListener() throws Exception {
        file("a.txt", 1);
        file("sub/b.txt", 1);
        start();
        // Hiding plain entries and refreshing removes a.txt from the list but keeps the folder row
        // "sub/".
        cart.localTree.setShowPlainEntries(false);
        cart.refreshLocal();
        assertFalse(cart.localTree.getFileNames().contains("a.txt"));
        MouseListener listener = new MouseAdapter() {};
        // A listener added to the tree after it is built must reach the rows that the next refresh
        // creates.
        cart.localTree.addMouseListener(listener);
        cart.refreshLocal();
        int sub = 0;
        while ( !cart.localTree.getLabel(sub).equals("sub/") ) {
            sub++;
        }
        assertTrue(List.of(cart.localTree.getItemAt(sub).getMouseListeners()).contains(listener));
    }

    @Test
    void maxsizeAndMaxfilesRefuse() throws Exception {
        file("big.txt", 2000);
        file("a.txt", 10);
        file("b.txt", 10);
        // Allows one file of at most 1000 bytes, so big.txt (2000 bytes) is refused, and b.txt is
        // refused once a.txt is in the cart.
        start("maxfiles", "1", "maxsize", "1000");
        pressEntry("big.txt", 1);
        // A plain press, not add: add waits for a new task that finishes, but here the press
        // leaves an error dialog open.
        press(cart.addButton, 1);
        assertEquals("The file is larger than the allowed size.", closeDialog("Error"));
        add("a.txt");
        pressEntry("b.txt", 1);
        press(cart.addButton, 1);
        assertEquals("The upload list cannot hold more files than 1.", closeDialog("Error"));
        assertEquals(List.of(dir.resolve("a.txt").toString()), cart.cartList.getAllItems());
    }

    @Test
    void removeAndRemoveAllWithTheirDialogsAndHelp() throws Exception {
        file("a.txt", 10);
        file("b.txt", 10);
        start();
        press(cart.removeButton, 1);
        assertEquals("The upload list is empty.", closeDialog("Error"));
        add("a.txt");
        add("b.txt");
        press(cart.removeButton, 1);
        assertEquals("Please select the files to remove.", closeDialog("Error"));
        // Selects the first cart row, a.txt, so that remove takes it out and leaves b.txt.
        press(cart.cartList.getComponent(0), 1);
        press(cart.removeButton, 1);
        await(() -> cart.cartList.getItemCount() == 1);
        assertEquals(List.of(dir.resolve("b.txt").toString()), cart.cartList.getAllItems());
        // The total for 10 bytes is shown in bytes, not in KB.
        assertEquals("Upload List (1 file(s) / 10 bytes)", cart.cartLabel.getText());
        press(cart.removeAllButton, 1);
        // Remove All is checked without await, after press has waited up to 300 ms for its thread.
        assertEquals(0, cart.cartList.getItemCount());
        assertEquals("Upload List (empty)", cart.cartLabel.getText());
        press(cart.removeAllButton, 1);
        assertEquals("The upload list is empty.", closeDialog("Error"));
        // Help opens a dialog titled Instructions, and its message starts with the text checked
        // below.
        press(cart.helpButton, 1);
        assertTrue(closeDialog("Instructions").startsWith("Select files"));
    }

    @Test
    void extensionsHideOtherFiles() throws Exception {
        file("keep.gif", 10);
        file("drop.txt", 10);
        file("sub/x.txt", 10);
        // Only gif files are listed, but the sub folder is still shown even though it holds only a
        // .txt file.
        start("extensions", "gif");
        assertTrue(cart.localTree.getFileNames().containsAll(List.of("keep.gif", "sub/")));
        assertFalse(cart.localTree.getFileNames().contains("drop.txt"));
    }

    @Test
    void pasteListsTheClipboardFiles() throws Exception {
        start();
        File pasted = file("pasted.txt", 1).toFile();
        // The clipboard offers only the file list flavor, holding the one pasted file.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return List.of(pasted);
            }
        }, null);
        Runnable ctrlV = () -> {
            // Control and V arrive as two KEY_PRESSED events, and both have a modifier mask of 0.
            for ( int key : new int[] { KeyEvent.VK_CONTROL, KeyEvent.VK_V } ) {
                cart.cartList.dispatchEvent(new KeyEvent(cart.cartList, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
            }
        };
        String out = stdout(ctrlV);
        assertTrue(out.contains("PASTE: ") && out.contains(pasted.toString()), out);
        // With plain text on the clipboard, the cart still prints PASTE: but no file path.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("plain text"), null);
        out = stdout(ctrlV);
        assertTrue(out.contains("PASTE: ") && !out.contains(pasted.toString()), out);
    }

    @Test
    void showdialogsFalseShowsNoMessage() throws Exception {
        start("showdialogs", "false");
        // In the remove test, pressing Remove on an empty cart opens an error dialog; here no
        // dialog is showing after the settle delay.
        press(cart.removeButton, 1);
        settle();
        assertFalse(List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof Dialog && w.isShowing()));
    }
}

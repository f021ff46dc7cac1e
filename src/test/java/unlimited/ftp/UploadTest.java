/*
 * Runs real uploads through UUploadCart against Apache FtpServer and a JDK HttpServer on a local
 * port. The FTP server has three users: demo with write permission, reader with none, and slow
 * with write permission and a capped upload rate; uploaded files are checked under home. An ftplet
 * logs every FTP command name, and the HTTP server stores each request body by its path.
 * System.out is copied into out, so the showDocument lines the cart prints can be awaited. cart
 * starts the applet through the UUploadCartTest helpers and adds the folder tree; tearDown
 * restores stdout and stops both servers.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unlimited.ui.TransferDialog;

/** Uploads as a user runs them: the applet in the host stand-in, Apache FtpServer, posts to a JDK HttpServer. */
class UploadTest {
    @TempDir
    Path local;
    @TempDir
    Path home;
    final UUploadCartTest ui = new UUploadCartTest();
    /**
     * Synchronized, because the ftplet adds to it from server threads while the test reads it.
     */
    final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by request path, so a second post to the same path replaces the first.
     */
    final Map<String, String> posts = new ConcurrentHashMap<>();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout;
    FtpServer ftp;
    HttpServer http;
    int port;
    String web;

    @BeforeEach
    void setUp() throws Exception {
        FtpServerFactory factory = FtpClientTest.factory(home, Map.of("demo", List.of(new WritePermission()), "reader", List.of(),
                "slow", List.of(new WritePermission(), new TransferRatePermission(0, 1000000))));
        factory.setFtplets(new java.util.HashMap<>(Map.of("log", new DefaultFtplet() {
            public FtpletResult beforeCommand(org.apache.ftpserver.ftplet.FtpSession s, FtpRequest r) {
                // Records only the command name, such as PASV, PORT or SITE, before the server
                // handles it.
                commands.add(r.getCommand());
                return FtpletResult.DEFAULT;
            }
        })));
        ftp = factory.createServer();
        ftp.start();
        // Read back from the listener because the page's PORT parameter must name it.
        port = factory.getListener("default").getPort();
        // Port 0 lets the system pick a free port, and web is built from the port that was
        // actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            posts.put(x.getRequestURI().getPath(), new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            // The length of 2 matches the "ok" body written next.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        http.start();
        web = "http://127.0.0.1:" + http.getAddress().getPort();
        stdout = System.out;
        // Every byte goes both to out and to the original stream, which was saved first so
        // tearDown can restore it.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                stdout.write(b);
            }
        }, true));
        ui.dir = local;
        ui.file("tree/a.txt", 10);
        // b.bin is created empty and then overwritten with the 10 bytes of "some bytes"; a.txt
        // holds 10 zero bytes.
        Files.write(ui.file("tree/sub/b.bin", 0), "some bytes".getBytes());
    }

    @AfterEach
    void tearDown() {
        ui.close();
        System.setOut(stdout);
        http.stop(0);
        ftp.stop();
    }

    /** Starts the applet with the page's FTP settings and these, and puts the folder "tree" in the cart. */
    UUploadCart cart(String... params) throws Exception {
        // The extra params are added after these defaults, and start puts them in order, so a
        // repeat wins: cart("USER", "reader") logs in as reader.
        List<String> page = new ArrayList<>(List.of("SERVER", "127.0.0.1", "PORT", "" + port, "USER", "demo", "PASS", "secret"));
        page.addAll(List.of(params));
        UUploadCart cart = ui.start(page.toArray(new String[0]));
        ui.add("tree/");
        return cart;
    }

    /** Presses a button on another thread, as it may open modal dialogs. */
    static void click(Button b) {
        // Does not wait for the thread, unlike UUploadCartTest.press; the caller then waits for
        // the dialog or result it expects.
        new Thread(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()))).start();
    }

    static Window window(Predicate<Window> which) throws InterruptedException {
        Window[] found = new Window[1];
        // The assignment inside the lambda keeps the first showing Dialog that matches, and the
        // loop stops once there is one.
        UUploadCartTest.await(() -> (found[0] = Stream.of(Window.getWindows()).filter(w -> w instanceof Dialog && w.isShowing())
                .filter(which).findFirst().orElse(null)) != null);
        UUploadCartTest.settle();
        return found[0];
    }

    void uploadAndWait(UUploadCart cart) throws Exception {
        click(cart.uploadButton);
        // Done only when the cart is empty and the core is not busy; the wait needs both.
        UUploadCartTest.await(() -> cart.cartList.getAllItems().isEmpty() && !cart.core.isBusy());
    }

    void assertUploaded(String a, String b) throws Exception {
        assertArrayEquals(Files.readAllBytes(local.resolve("tree/a.txt")), Files.readAllBytes(home.resolve(a)));
        assertArrayEquals(Files.readAllBytes(local.resolve("tree/sub/b.bin")), Files.readAllBytes(home.resolve(b)));
    }

    @Test
    void uploadsTheFolderTreeWithItsFoldersOrFlatActiveOrPassive() throws Exception {
        uploadAndWait(cart());
        assertUploaded("tree/a.txt", "tree/sub/b.bin");
        assertTrue(commands.contains("PASV") && !commands.contains("PORT"), "" + commands);
        ui.close();
        commands.clear();
        ui.file("tree/my file-é.txt", 3);
        // SERVER is blank on the page and set through setRemoteServer. maintainpathinfo false puts
        // b.bin straight into flat, and PASSIVE false makes the transfer use PORT.
        UUploadCart cart = cart("SERVER", "", "maintainpathinfo", "false", "PASSIVE", "false", "site", "SITE HELP",
                "removeSpaces", "true", "removeAccentsAndQuotes", "true");
        cart.setRemoteServer("127.0.0.1");
        cart.setCreateDirectoryOnStartup("flat");
        cart.setRemoteDir("flat");
        uploadAndWait(cart);
        assertUploaded("flat/a.txt", "flat/b.bin");
        // "my file-é.txt" arrives as "my_file_e.txt": the space and the hyphen become underscores
        // and é becomes e.
        assertTrue(Files.exists(home.resolve("flat/my_file_e.txt")));
        assertTrue(commands.contains("PORT") && !commands.contains("PASV") && commands.contains("SITE"), "" + commands);
    }

    @Test
    void autouploadStartsWhenAnAddEnds() throws Exception {
        UUploadCart cart = cart("autoupload", "true");
        // No click: the upload starts by itself once the add of tree ends.
        UUploadCartTest.await(() -> cart.cartList.getAllItems().isEmpty() && !cart.core.isBusy());
        assertUploaded("tree/a.txt", "tree/sub/b.bin");
    }

    @Test
    void encryptedCredentialsConnect() throws Exception {
        // Server, user and password are each encoded with FtpSession2.encode under the key k3y,
        // which is also given as ek.
        uploadAndWait(cart("encrypt", "true", "ek", "k3y", "SERVER", FtpSession2.encode("127.0.0.1", "k3y"),
                "USER", FtpSession2.encode("demo", "k3y"), "PASS", FtpSession2.encode("secret", "k3y")));
        assertUploaded("tree/a.txt", "tree/sub/b.bin");
    }

    /** The connect step fails with this message; the status shows the error and the cart is reset. */
    void assertRefused(String message, String... params) throws Exception {
        UUploadCart cart = cart(params);
        click(cart.uploadButton);
        // closeDialog returns the exact message; with showservername false, the connect error does
        // not name the server.
        assertEquals(message, UUploadCartTest.closeDialog("Error"));
        UUploadCartTest.await(() -> cart.statusLabel.getText().startsWith("Error"));
        assertTrue(cart.cartList.getAllItems().isEmpty());
        // Closed so the next call starts a new applet on a new host.
        ui.close();
    }

    @Test
    void aRefusedLoginOrStoreIsReportedAndTheCartReset() throws Exception {
        assertRefused("Could not log in. Please check the user name and password.", "PASS", "wrong");
        // Nothing listens on port 1, so the connection itself fails.
        assertRefused("Could not connect to", "PORT", "1", "showservername", "false");
        assertRefused("Unable to create directory /new", "USER", "reader", "createDirectoryOnStartup", "new");
        // reader has no write permission. With transfererrorurl set, the browser is sent to the
        // error page in _self, and no tree folder is created under home.
        uploadAndWait(cart("USER", "reader", "transfererrorurl", web + "/failed"));
        UUploadCartTest.await(() -> out.toString().contains("showDocument " + web + "/failed _self"));
        assertFalse(Files.exists(home.resolve("tree")));
    }

    @Test
    void autoZipUploadsOneZipOfTheCartFiles() throws Exception {
        // zipPathInfo keeps the tree/ paths in the zip entry names. The only file in home must be
        // cart.zip, and the temporary zip must be gone afterwards.
        UUploadCart cart = cart("zipPathInfo", "true");
        cart.setZip("true");
        cart.setZipFileName("cart.zip");
        uploadAndWait(cart);
        try ( Stream<String> files = Files.list(home).map(p -> p.getFileName().toString()) ) {
            assertEquals(List.of("cart.zip"), files.toList());
        }
        try ( ZipFile zip = new ZipFile(home.resolve("cart.zip").toFile()) ) {
            assertEquals(List.of("tree/a.txt", "tree/sub/b.bin"), zip.stream().map(e -> e.getName()).sorted().toList());
        }
        assertFalse(Files.exists(Path.of(cart.core.getTempDir(), "cart.zip")));
    }

    @Test
    void afterTheTransferPostsNamesAndLogAndSendsThePageOn() throws Exception {
        UUploadCart cart = cart("posturl", web + "/names", "sendLogsToURL", web + "/log");
        cart.setCallURLAfterTransfer(web + "/done", "_top");
        uploadAndWait(cart);
        // The _top navigation is the last step, so the posts are in place once it is printed.
        UUploadCartTest.await(() -> out.toString().contains(" _top"));
        String names = URLDecoder.decode(posts.get("/names"), "UTF-8");
        // The names post starts with f= and lists each local path followed by #,#, then ends with
        // &baseDir= the local folder and &totalSize= a number.
        assertTrue(names.startsWith("f=") && names.contains(local.resolve("tree/a.txt") + "#,#")
                && names.contains(local.resolve("tree/sub/b.bin") + "#,#") && names.trim().matches(".*#,#&baseDir=" + local + "&totalSize=\\d+"), names);
        assertTrue(URLDecoder.decode(posts.get("/log"), "UTF-8").startsWith("logs="), posts.get("/log"));
        // The page after transfer gets ?baseDir= with the URL-encoded local folder, then the same
        // totalSize parameter that was posted.
        assertTrue(out.toString().contains("showDocument " + web + "/done?baseDir=" + URLEncoder.encode(local.toString(), "UTF-8")
                + names.substring(names.indexOf("&totalSize=")).trim() + " _top"), out.toString());
    }

    @Test
    void sendFilenamesOnlyPostsAndSendsThePageWithoutUploading() throws Exception {
        UUploadCart cart = cart("sendFilenamesOnly", "true", "posturl", web + "/names", "callurlaftertransfer", web + "/done");
        click(cart.uploadButton);
        UUploadCartTest.await(() -> out.toString().contains("showDocument " + web + "/done?baseDir="));
        assertTrue(posts.get("/names").startsWith("f="));
        // No FTP command at all reaches the server, not even a login.
        assertTrue(commands.isEmpty(), "" + commands);
    }

    @Test
    void aCancelledUploadPostsNothingAndGoesToTheCancelPage() throws Exception {
        // With slow capped at 1,000,000 bytes per second, each 4,000,000-byte file takes about
        // four seconds, which leaves time to cancel.
        Files.write(local.resolve("tree/a.txt"), new byte[4000000]);
        Files.write(local.resolve("tree/sub/b.bin"), new byte[4000000]);
        UUploadCart cart = cart("USER", "slow", "posturl", web + "/names", "sendLogsToURL", web + "/log", "transfercancelurl", web + "/cancelled");
        click(cart.uploadButton);
        Window progress = window(w -> w instanceof TransferDialog);
        // Cancels while a file is being copied: its bytes have begun to arrive.
        UUploadCartTest.await(() -> home.resolve("tree/a.txt").toFile().length() > 0 || home.resolve("tree/sub/b.bin").toFile().length() > 0);
        // The first button of the progress dialog cancels, and the first button of the Confirm?
        // dialog confirms.
        click((Button) UUploadCartTest.find(progress, Button.class));
        click((Button) UUploadCartTest.find(window(w -> "Confirm?".equals(((Dialog) w).getTitle())), Button.class));
        UUploadCartTest.await(() -> out.toString().contains("showDocument " + web + "/cancelled _self"));
        // After the cancel, neither the names nor the log are posted.
        assertTrue(posts.isEmpty(), "" + posts);
    }
}

/*
 * Runs an embedded Apache FtpServer on loopback for the whole class and drives FtpClient against
 * it. The tests cover login with the masked password, a refused MKD, the TYPE cache and a listing,
 * passive and active uploads compared byte for byte with the stored files, and a refused STOR. The
 * demo user can write and reader cannot. Both users share the temporary home, so files stored in
 * one test stay there for the others.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpClientTest {
    /**
     * One temporary folder serves the whole class as every user's home, and the tests read
     * uploaded files back from it.
     */
    @TempDir
    static Path home;
    static FtpServer server;
    static int port;

    /** An FTP server on 127.0.0.1 at a free port; every user's password is "secret" */
    static FtpServerFactory factory(Path home, Map<String, List<Authority>> names) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 takes a free port; startServer reads the real one back after the server starts.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for ( String name : names.keySet() ) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword("secret");
            user.setHomeDirectory(home.toString());
            user.setAuthorities(names.get(name));
            users.save(user);
        }
        factory.setUserManager(users);
        return factory;
    }

    @BeforeAll
    static void startServer() throws Exception {
        // reader gets no authorities, so its uploads are refused.
        FtpServerFactory factory = factory(home, Map.of("demo", List.of(new WritePermission()), "reader", List.of()));
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static FtpClient login(String user) throws IOException {
        // Uses passive mode, a 5 s connect timeout and 10 s for control and data reads.
        FtpClient client = new FtpClient("127.0.0.1", port, 5000, 10000, 10000, true, true);
        client.login(user, "secret");
        return client;
    }

    static void store(FtpClient client, String path, byte[] data) throws IOException {
        BufferedOutputStream out = client.openUploadStream(path);
        out.write(data);
        // Closing the data stream ends the upload, after which the server sends the 226 that
        // readTransferReply reads.
        out.close();
        client.readTransferReply();
        assertTrue(client.getLastReply().startsWith("226"), client.getLastReply());
    }

    @Test
    void loginSucceedsWithTheRightPasswordAndIsRefusedWithAWrongOne() throws IOException {
        FtpClient client = new FtpClient("127.0.0.1", port, 5000, 10000, 10000, true, true);
        assertTrue(client.getLastReply().startsWith("220"));
        client.login("demo", "secret");
        assertTrue(client.getLastReply().startsWith("230"));
        // The recorded command hides the password.
        assertEquals("PASS ****", client.getLastCommand());
        client.disconnect();
        assertFalse(client.isConnected());

        FtpClient refused = new FtpClient("127.0.0.1", port, 5000, 10000, 10000, true, true);
        // A wrong password gets 530 after PASS, which login turns into FtpRemoteException.
        assertThrows(FtpRemoteException.class, () -> refused.login("demo", "wrong"));
        assertTrue(refused.getLastReply().startsWith("530"), refused.getLastReply());
        refused.abort();
    }

    @Test
    void makingAnExistingFolderThrowsFtpRemoteException() throws IOException {
        FtpClient client = login("demo");
        client.makeDirectory("/made");
        // The second MKD of the same folder is refused with 550, and the connection still works,
        // as the PWD that follows shows.
        assertThrows(FtpRemoteException.class, () -> client.makeDirectory("/made"));
        assertTrue(client.getLastReply().startsWith("550"), client.getLastReply());
        client.printWorkingDirectory();
        assertTrue(client.getLastReply().startsWith("257 \"/\""), client.getLastReply());
        client.disconnect();
    }

    @Test
    void aStoredFileIsListedWithItsSize() throws IOException {
        FtpClient client = login("demo");
        // The first setBinary sends TYPE I; the second finds it cached and sends nothing.
        assertTrue(client.setBinary());
        assertFalse(client.setBinary());
        store(client, "/listed.txt", new byte[1234]);
        assertTrue(client.setAscii());
        String listing = new String(client.openListing().readAllBytes());
        client.readTransferReply();
        assertTrue(client.getLastReply().startsWith("226"), client.getLastReply());
        // (?s) lets . cross line ends, so other lines may surround the entry, but the stored size
        // and name must appear on one line.
        assertTrue(listing.matches("(?s).* 1234 .* listed\\.txt\r?\n.*"), listing);
        client.disconnect();
    }

    @Test
    void passiveAndActiveModesStoreTheSameBytes() throws IOException {
        byte[] data = new byte[100000];
        for ( int i = 0; i < data.length; i++ ) {
            // The bytes vary, so bytes lost or reordered in either mode would change the stored
            // file.
            data[i] = (byte)(i * 31);
        }
        FtpClient client = login("demo");
        client.setBinary();
        client.setPassiveMode(true);
        store(client, "/passive.bin", data);
        // In active mode the client listens and the server connects to the address given by PORT.
        client.setPassiveMode(false);
        store(client, "/active.bin", data);
        assertTrue(client.getLastCommand().startsWith("STOR"));
        client.disconnect();
        assertArrayEquals(data, Files.readAllBytes(home.resolve("passive.bin")));
        assertArrayEquals(data, Files.readAllBytes(home.resolve("active.bin")));
    }

    @Test
    void aRefusedStoreLeavesNoReplyToWaitFor() throws IOException {
        FtpClient client = login("reader");
        // The 550 refusal comes instead of a 1xx reply, so nothing is left pending.
        assertThrows(FtpRemoteException.class, () -> client.openUploadStream("/refused.bin"));
        // readTransferReply must return at once; waiting for a reply that never comes would exceed
        // the three seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(3), client::readTransferReply);
        assertTrue(client.getLastReply().startsWith("550"), client.getLastReply());
        // NOOP gets 200, which shows the control connection is still in step.
        client.noop();
        assertTrue(client.getLastReply().startsWith("200"), client.getLastReply());
        client.disconnect();
    }
}

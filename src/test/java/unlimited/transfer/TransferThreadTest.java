/*
 * Runs TransferThread directly on the test thread, once as a character copy from a reader to a
 * writer and once as an HTTP upload to a local JDK server. The second run also checks the observer
 * notifications.
 */
package unlimited.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import unlimited.ftp.ZipCart;

class TransferThreadTest {
    static BufferedInputStream input(byte[] data) {
        return new BufferedInputStream(new ByteArrayInputStream(data));
    }

    @Test
    void aFastLocalCopyRunsToTheEnd() {
        // 500 characters ending in y, so losing or repeating the last character changes the
        // output.
        String data = "x".repeat(499) + "y";
        // Once warm, the first reads take under a millisecond, so the speed reads as infinite.
        for ( int run = 0; run < 50; run++ ) {
            StringWriter out = new StringWriter();
            TransferThread copy = new TransferThread("x", data.length(), 0, new BufferedReader(new StringReader(data)), new BufferedWriter(out));
            copy.setCharBufferSize(1);
            // run is called directly, not start, so the copy has ended when it returns and the
            // result can be checked at once.
            copy.run();
            assertTrue(copy.isFinished());
            assertEquals(data, out.toString());
        }
    }

    @Test
    void anHttpUploadReportsItsEnd() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            received.write(x.getRequestBody().readAllBytes());
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        http.start();
        try {
            // The server takes the body at any path, and the query f=STOR is passed on to the
            // upload as part of the URL.
            URL url = new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/up?f=STOR");
            TransferThread upload = new TransferThread("a.txt", 5, 0, input("hello".getBytes()), null, url, false);
            upload.setSession(new ZipCart());
            List<Boolean> seen = new ArrayList<>();
            // Records isFinished at each notification. The last entry must be true, so the
            // finished flag is already set when the final notification goes out.
            upload.addObserver((o, arg) -> seen.add(upload.isFinished()));
            upload.run();
            assertEquals("hello", received.toString());
            assertEquals(true, seen.get(seen.size() - 1));
        } finally {
            http.stop(0);
        }
    }
}

/*
 * Checks calls the app offers to other code: DownloadFileFromURL saving into the private proto
 * dir, MainActivity.deleteAllDirs, NetworkTask.decompress and Hexapp's log. Each test inherits
 * AppTest's setup, so it starts with empty server data, the expansion file in place and Glide
 * reset.
 */
package scratch.hex.net;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Job 20: the calls that the app offers its callers, and Hexapp's log. */
public class CallsTest extends AppTest {

    @Test
    public void job20_downloadFileFromUrlStoresTheFileInProtoAndHandsOnItsName() throws Exception {
        byte[] body = "a downloaded file".getBytes();
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/f", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        files.start();
        try {
            List<String> handedOn = new ArrayList<>();
            String url = "http://127.0.0.1:" + files.getAddress().getPort();
            // No context handles /missing, so the JDK server answers 404. The equality check below
            // shows that a failed download hands on no name, while the good one hands on its file
            // name.
            new DownloadFileFromURL(handedOn::add).execute(url + "/missing", "missing.bin");
            new DownloadFileFromURL(handedOn::add).execute(url + "/f", "model.bin");
            // Polls up to 400 times, 25 ms apart, idling the main looper between polls.
            waitFor("download done", () -> handedOn.contains("model.bin"));
            assertEquals(Arrays.asList("model.bin"), handedOn);
            File stored = new File(app().getDir("proto", Context.MODE_PRIVATE), "model.bin");
            assertArrayEquals(body, Files.readAllBytes(stored.toPath()));
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void job20_deleteAllDirsRemovesSavedDrawingsAndThumbnails() throws Exception {
        launch();
        activity.saveLastBitmap();
        // Saved drawings and thumbnails share this name, under the saved and thumbs private dirs,
        // where checkBitmapExists looks for name.jpg.
        String name = "i_" + activity.bctrl.getContentCode();
        assertTrue(Jutil.checkBitmapExists("saved", name) && Jutil.checkBitmapExists("thumbs", name));
        activity.deleteAllDirs();
        assertFalse(Jutil.checkBitmapExists("saved", name) || Jutil.checkBitmapExists("thumbs", name));
    }

    @Test
    public void job20_networkTaskDecompressesGzip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write("SURV~records ünïcode".getBytes("UTF-8"));
        }
        // The non-ASCII letters make this also check that the text is decoded as UTF-8.
        assertEquals("SURV~records ünïcode", new NetworkTask("surf", "", "u").decompress(bytes.toByteArray()));
    }

    @Test
    public void job20_hexappLogSkipsRepeatsWithinAMinuteTrimsAndKeepsTheUserLogApart() {
        String before = Hexapp.getLogStr();
        Hexapp.appendLogStr("same message");
        Hexapp.appendLogStr("same message");
        String once = Hexapp.getLogStr().substring(before.length());
        // Limit -1 keeps a trailing empty piece, so pieces minus one counts occurrences: "x same
        // message\n" splits into two pieces, one occurrence, proving the second identical append
        // was skipped.
        assertEquals(1, once.split("same message", -1).length - 1);
        Hexapp.appendLogStr("other");
        Hexapp.appendLogStr("same message");
        assertEquals(2, Hexapp.getLogStr().substring(before.length()).split("same message", -1).length - 1);

        StringBuilder big = new StringBuilder();
        // Ends at 2,000,010 characters, and the log must then stay under that plus 100, so older
        // content was trimmed.
        while (big.length() <= 2000000) {
            big.append("0123456789");
        }
        Hexapp.appendLogStr(big.toString());
        Hexapp.appendLogStr("after the big one");
        assertTrue(Hexapp.getLogStr().length() < big.length() + 100);
        assertTrue(Hexapp.getLogStr().endsWith("after the big one\n"));

        // ulog writes only to ulogString, so the debug log never sees it.
        Jutil.ulog("Tag", "user step");
        assertTrue(Hexapp.ulogString.endsWith("Tag: user step\n"));
        assertFalse(Hexapp.getLogStr().contains("user step"));
    }
}

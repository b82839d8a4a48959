/*
 * Tests HttpHandle against the backend: string and byte reads with and without key headers, the
 * progress callback and its early stop, multibyte text, and a timeout on a socket that never
 * answers.
 */
package as.leap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import as.leap.exception.LASException;
import as.leap.utils.HttpHandle;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHandleTest {

    private String url;

    @Before
    public void setUp() throws Exception {
        url = Backend.start().getUrl();
    }

    @Test
    public void readsStringsAndBytesWithTheirHeaders() throws Exception {
        HttpHandle installations = new HttpHandle(url + "/2.0/installations")
                .appendHeader("X-LAS-AppId", Backend.APP_ID).appendHeader("X-LAS-APIKey", Backend.CLIENT_KEY);
        // With both key headers, the installations listing includes the seeded installation.
        assertTrue(installations.readString().contains("seed-installation-1"));

        HttpHandle withoutKeys = new HttpHandle(url + "/2.0/installations");
        // Without keys the server answers 401; the try form gives null, while readString throws
        // with 401 as both its code and its HTTP status.
        assertNull(withoutKeys.tryReadString());
        LASException refused = assertThrows(LASException.class, withoutKeys::readString);
        assertEquals(401, refused.getCode());
        assertEquals(401, refused.getHttpStatusCode());

        byte[] zip = Files.readAllBytes(Paths.get("stubs/files/creative.zip"));
        // The bytes must equal the zip file on disk that the server serves.
        assertArrayEquals(zip, new HttpHandle(url + "/files/creative.zip").readBytes());
    }

    @Test
    public void reportsProgressAndStopsWhenTheCallbackSaysSo() throws Exception {
        int length = Files.readAllBytes(Paths.get("stubs/files/creative.zip")).length;
        final List<Integer> progress = new ArrayList<Integer>();
        HttpHandle handle = new HttpHandle(url + "/files/creative.zip");
        // Passes twice the file's length, and the test expects the last two reports to be 50 and
        // then 100.
        String text = handle.readString(length * 2, new HttpHandle.ProgressCallback() {
            @Override
            public boolean onProgress(int percent) {
                progress.add(percent);
                return true;
            }
        });
        assertTrue(text.contains("index.html"));
        assertEquals(Arrays.asList(50, 100), progress.subList(progress.size() - 2, progress.size()));

        progress.clear();
        // Returning false from the first report must stop the read: there is one report, and never
        // 100.
        handle.readString(length * 2, new HttpHandle.ProgressCallback() {
            @Override
            public boolean onProgress(int percent) {
                progress.add(percent);
                return false;
            }
        });
        assertEquals(1, progress.size());
        assertFalse(progress.contains(100));

        // Each of the 3000 characters takes three bytes in UTF-8 and the leading 'a' shifts them
        // by one, so the comparison checks that multibyte characters survive however the bytes are
        // read.
        String wide = "a" + "中".repeat(3000);
        Backend.start().seed(new JSONObject().put("notes", new JSONArray().put(new JSONObject().put("text", wide))));
        String notes = new HttpHandle(url + "/2.0/notes").appendHeader("X-LAS-AppId", Backend.APP_ID)
                .appendHeader("X-LAS-APIKey", Backend.CLIENT_KEY).readString(9000, null);
        assertEquals(wide, new JSONObject(notes).getJSONArray("results").getJSONObject(0).getString("text"));
    }

    @Test
    public void aReadTimeoutIsATimeoutError() throws Exception {
        // Backlog 1 and no accept: the system queues the connection but no reply ever comes, so
        // the read has to time out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            HttpHandle handle = new HttpHandle("http://127.0.0.1:" + silent.getLocalPort() + "/", "GET", 2000, 300, null);
            LASException e = assertThrows(LASException.class, handle::readString);
            // The timeout maps to LASException.TIMEOUT, and tryReadString gives null rather than
            // throwing.
            assertEquals(LASException.TIMEOUT, e.getCode());
            assertNull(handle.tryReadString());
        }
    }
}

/*
 * Tests the upload of cached payment and campaign records through the event manager, the bounds of
 * CacheStore, and which key headers RestRequest.prepare adds. Each upload test waits with
 * Backend.await until the markers it saved appear in the server's collections.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import as.leap.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.BackendStub;
import unnamed.CacheStore;
import unnamed.RestRequest;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Backend.start();
        // Empties up to 1000 payment files left by earlier tests, so the counts start at zero.
        PaymentEvent.getPaymentCache().deleteFiles(PaymentEvent.getPaymentCache().loadFiles(1000));
    }

    private boolean uploaded(String collection, String marker) {
        for (JSONObject record : stub.find(collection)) {
            if (marker.equals(record.optString("marker"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean logged(String text) {
        // Searches every message logged under the payment tag for the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PaymentEvent.getLogTag())) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void paymentsUploadTogetherAndLeaveTheCache() throws Exception {
        PaymentEvent.saveEvent(new JSONObject().put("marker", "pay1"));
        PaymentEvent.saveEvent(new JSONObject().put("marker", "pay2"));
        // Each saved event becomes one cache file.
        assertEquals(2, PaymentEvent.getPaymentCache().loadFiles(50).size());

        LASConfig.getEventManager().notifyEvent();
        // Also waits for the cache to be empty, which shows that the sent files are deleted.
        Backend.await(() -> uploaded("analytics/at/payment", "pay1") && uploaded("analytics/at/payment", "pay2")
                && PaymentEvent.getPaymentCache().loadFiles(50).isEmpty());
    }

    @Test
    public void paymentsStayCachedWhileTheServerCannotTakeThem() throws Exception {
        // A server made and then stopped leaves a url with nothing listening, so the send fails at
        // the connection.
        BackendStub stopped = new BackendStub(0, Backend.APP_ID, Backend.CLIENT_KEY, new File("stubs/files"));
        stopped.stop();
        TestUtils.useAnalyticsServer(stopped.getUrl() + "/2.0/analytics/at");
        PaymentEvent.saveEvent(new JSONObject().put("marker", "payLater"));
        LASConfig.getEventManager().notifyEvent();
        Backend.await(() -> logged("fail to send payment"));
        assertEquals(1, PaymentEvent.getPaymentCache().loadFiles(50).size());

        // With a wrong client key the live server refuses the upload, and the file stays cached
        // again.
        TestUtils.initialize(RuntimeEnvironment.getApplication(), Backend.APP_ID, "wrongKey");
        TestUtils.useAnalyticsServer(stub.getUrl() + "/2.0/analytics/at");
        LASConfig.getEventManager().notifyEvent();
        Backend.await(() -> logged("unauthorized"));
        assertEquals(1, PaymentEvent.getPaymentCache().loadFiles(50).size());

        // start restores the right key and analytics url without reseeding, so the same cached
        // payment now uploads and leaves the cache.
        Backend.start();
        LASConfig.getEventManager().notifyEvent();
        Backend.await(() -> uploaded("analytics/at/payment", "payLater") && PaymentEvent.getPaymentCache().loadFiles(50).isEmpty());
    }

    @Test
    public void campaignRecordsUpload() throws Exception {
        MarketingEvent.saveEvent(new JSONObject().put("marker", "campaign1"));
        LASConfig.getEventManager().notifyEvent();
        Backend.await(() -> uploaded("analytics/at/campaign", "campaign1"));
    }

    @Test
    public void cacheStoreDropsTheOldestPastItsBounds() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "store" + System.nanoTime());
        // Seven saves into this store are expected to leave five, so record0 and record1 are gone
        // and record2 is now the oldest.
        CacheStore store = TestUtils.getTestCacheStore(dir);
        File first = null;
        for (int i = 0; i < 7; i++) {
            ILASCache.Entry entry = ILASCache.Entry.createEntry("Test", "2.0");
            entry.mData = "record" + i;
            File file = store.save(entry);
            first = first == null ? file : first;
        }
        List<File> oldest = store.loadFiles(2);
        assertEquals(5, store.loadFiles(50).size());
        assertFalse(first.exists());
        assertEquals("record2", FileHandles.absolute(oldest.get(0)).readString());
        assertEquals("record3", FileHandles.absolute(oldest.get(1)).readString());

        // Bounds of 20 bytes and 500 files: the third ten-character record brings the total to 30,
        // so the oldest goes and two remain.
        CacheStore small = new CacheStore(FileHandles.absolute(new File(dir, "small")), 20, 500);
        for (int i = 0; i < 3; i++) {
            ILASCache.Entry entry = ILASCache.Entry.createEntry("Test", "2.0");
            entry.mData = "0123456789";
            small.save(entry);
        }
        assertEquals(2, small.loadFiles(50).size());
    }

    @Test
    public void theMasterKeyIsSentOnlyWhileEnabled() {
        TestUtils.setMasterKey("masterKey", "sessionToken");
        TestUtils.enableMasterKey();
        // Method 0 is Volley's GET; the body is null because only the headers are checked.
        RestRequest request = new RestRequest(0, LASConfig.restServerUrl + "/campaigns", null);
        request.prepare();
        assertEquals("masterKey", request.getHeaders().get("X-LAS-MasterKey"));
        assertEquals("sessionToken", request.getHeaders().get("X-LAS-Session-Token"));
        assertEquals(Backend.APP_ID, request.getHeaders().get("X-LAS-AppId"));

        // After disabling, a freshly prepared request lacks the master key header.
        TestUtils.disableMasterKey();
        request = new RestRequest(0, LASConfig.restServerUrl + "/campaigns", null);
        request.prepare();
        assertNull(request.getHeaders().get("X-LAS-MasterKey"));
    }
}

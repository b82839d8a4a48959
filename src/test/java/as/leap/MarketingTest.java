/*
 * Drives in-app marketing end to end against the backend. LASMarketing loads three seeded
 * campaigns; a queued event message on its handler picks a campaign, downloads and unpacks the
 * campaign's creative, shows it in a dialog fragment and uploads campaign records. Other tests
 * cover the remembered event choice, unmatched events, caller-built messages, failed downloads and
 * zip unpacking.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import as.leap.internal.marketing.Campaign;
import as.leap.utils.FileHandles;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MarketingTest {

    private static final String DIALOG = "las_marketing_dialog";

    private BackendStub stub;
    private FragmentManager fragmentManager;
    private MarketingHandler handler;

    @Before
    public void setUp() throws Exception {
        stub = Backend.start();
        // Robolectric's package info for this app gets version 1.2, which the first test later
        // expects as the record's appVersion.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.2";
        fragmentManager = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        handler = LASMarketing.getHandler();
        // Dialogs are added to this activity's fragment manager, where the tests look them up by
        // tag.
        handler.setFragmentManager(fragmentManager);
        // Waits until the three seeded campaigns have loaded, because matching an event needs
        // them.
        Backend.await(() -> LASMarketing.getCampaignList().size() == 3);
        // Clears earlier event-to-campaign choices so that each test starts without them.
        TestUtils.clearMarketingHistory();
    }

    private MarketingDialogFragment showFor(String event) throws InterruptedException {
        // The message uses code 1001 with the event name as its object; the dialog appears
        // asynchronously, hence the wait.
        handler.queueMessage(handler.obtainMessage(1001, event));
        Backend.await(() -> fragmentManager.findFragmentByTag(DIALOG) != null);
        return (MarketingDialogFragment) fragmentManager.findFragmentByTag(DIALOG);
    }

    private JSONObject record(String campaignId, String eventType) {
        for (JSONObject record : stub.find("analytics/at/campaign")) {
            if (campaignId.equals(record.optString("campaignId")) && eventType.equals(record.optString("eventType"))) {
                return record;
            }
        }
        return null;
    }

    private void dismiss() throws InterruptedException {
        handler.dismissCurrentInAppMessage();
        Backend.await(() -> fragmentManager.findFragmentByTag(DIALOG) == null);
    }

    @Test
    public void aCampaignEventShowsItsCreativeAndRecordsIt() throws Exception {
        // Counted first, so the later check can look for at least two new records from this show
        // and dismiss.
        final int before = stub.find("analytics/at/campaign").size();
        MarketingDialogFragment dialog = showFor("level_up");
        assertEquals("campaignA", TestUtils.getTestCampaignId());
        // The dialog view's first child is the WebView, whose last url points into the unpacked
        // creative; the file must exist on disk.
        String url = Shadows.shadowOf((WebView) ((ViewGroup) dialog.getView()).getChildAt(0)).getLastLoadedUrl();
        assertTrue(new File(url.substring("file://".length())).getPath().endsWith("campaignA/index.html"));
        assertTrue(new File(url.substring("file://".length())).isFile());

        // The record with eventType 0 arrives after showing and carries the campaign's title,
        // creative, type, app version, user id and OS version.
        Backend.await(() -> record("campaignA", "0") != null);
        JSONObject shown = record("campaignA", "0");
        assertEquals("Welcome back", shown.getString("title"));
        assertEquals("creativeA", shown.getString("creative"));
        assertEquals("inapp", shown.getString("campaignType"));
        assertEquals("1.2", shown.getString("appVersion"));
        assertEquals(LASInstallation.getAppUserId(), shown.getString("appUserId"));
        assertTrue(shown.has("osVersion"));

        dismiss();
        // After dismissing, a record with eventType 2 for the same campaign is also expected.
        Backend.await(() -> stub.find("analytics/at/campaign").size() >= before + 2);
        assertEquals("campaignA", record("campaignA", "2").getString("campaignId"));
    }

    @Test
    public void theSameEventPicksTheSameCampaignUntilTheHistoryIsCleared() throws Exception {
        // The test reads back which campaign matches open_shop instead of fixing it, and that
        // choice must then repeat.
        showFor("open_shop");
        String first = TestUtils.getTestCampaignId();
        // The choice is stored as an event entity keyed by the event name.
        assertEquals(first, LASMarketing.getEventEntity("open_shop").getCampaignId());
        dismiss();
        for (int i = 0; i < 4; i++) {
            showFor("open_shop");
            assertEquals(first, TestUtils.getTestCampaignId());
            dismiss();
        }
        TestUtils.clearMarketingHistory();
        assertNull(LASMarketing.getEventEntity("open_shop"));
    }

    @Test
    public void unmatchedEventsAndEndedCampaignsShowNothing() {
        handler.queueMessage(handler.obtainMessage(1001, "no_such_event"));
        handler.queueMessage(handler.obtainMessage(1001, "old_event"));
        // Runs both queued messages now; neither may lead to a stored entity or a dialog.
        ShadowLooper.idleMainLooper();
        assertNull(LASMarketing.getEventEntity("no_such_event"));
        assertNull(LASMarketing.getEventEntity("old_event"));
        assertNull(fragmentManager.findFragmentByTag(DIALOG));
    }

    @Test
    public void aMessageTheCallerBuiltIsShown() throws Exception {
        Campaign campaign = LASMarketing.getCampaignList().get(1);
        MarketingMessage message = new MarketingMessage();
        // Filled by hand from the second campaign, then shown directly without any event.
        message.setFromCampaign(campaign);
        message.setCampaignId(campaign.getObjectId());
        message.setUrl(campaign.getTargetCreative().getPhoneUrl());
        TestUtils.displayMarketingMessage(message);
        Backend.await(() -> fragmentManager.findFragmentByTag(DIALOG) != null);
        // The html path is expected under a folder named by the campaign id.
        assertTrue(message.getHtmlPath().endsWith(campaign.getObjectId() + "/index.html"));

        message.setUrl(stub.getUrl() + "/files/missing.zip");
        // A zip that the server lacks makes downloadMessage return false.
        assertFalse(MarketingHandler.downloadMessage(handler, message));

        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 204 with length -1, meaning no body, so the download gets an empty reply and
        // must also fail.
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            message.setUrl("http://127.0.0.1:" + empty.getAddress().getPort() + "/creative.zip");
            assertFalse(MarketingHandler.downloadMessage(handler, message));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void decompressingKeepsNestedFoldersAndSkipsEntriesThatClimbOut() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zip" + System.nanoTime());
        File zip = new File(dir, "creative.zip");
        dir.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A folder entry, a nested file, a top-level file, and one named with ../ that points
            // above the target.
            for (String name : new String[]{"css/", "css/deep/style.css", "index.html", "../escaped.html"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each file's content is its own name, so the reads below can check which entry
                // landed where.
                out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
                out.closeEntry();
            }
        }
        File target = new File(dir, "html");
        assertTrue(MarketingHandler.decompressFile(FileHandles.absolute(zip), FileHandles.absolute(target)));
        assertEquals("css/deep/style.css", FileHandles.absolute(new File(target, "css/deep/style.css")).readString());
        assertEquals("index.html", FileHandles.absolute(new File(target, "index.html")).readString());
        // The ../ entry must not be written beside the target folder.
        assertFalse(new File(dir, "escaped.html").exists());
        // A zip that does not exist makes decompressFile return false.
        assertFalse(MarketingHandler.decompressFile(FileHandles.absolute(new File(dir, "none.zip")), FileHandles.absolute(target)));
    }
}

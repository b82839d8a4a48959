/*
 * Tests user linking, the saved current user, finding installations by id, how the installation id
 * survives when its copies in app data, memory and external storage are removed, and clearing of
 * local data. Callbacks set plain flags that Backend.await polls.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import as.leap.callback.GetCallback;
import as.leap.callback.SaveCallback;
import as.leap.exception.LASException;
import as.leap.external.social.common.AuthType;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class UserInstallationTest {

    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        // External storage is marked as mounted, so the SD card copy of the installation can be
        // written and read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        stub = Backend.start();
    }

    /**
     * Returns the exception given to the save callback, or null on success; the one-element array
     * is the done flag that the wait polls.
     */
    private static LASException link(LASUser user, AuthType type, String id) throws Exception {
        final AtomicReference<LASException> result = new AtomicReference<LASException>();
        final boolean[] done = new boolean[1];
        TestUtils.linkUser(user, type, new JSONObject().put("id", id), new SaveCallback() {
            @Override
            public void done(LASException exception) {
                result.set(exception);
                done[0] = true;
            }
        });
        Backend.await(() -> done[0]);
        return result.get();
    }

    @Test
    public void linkingCreatesThenUpdatesTheUser() throws Exception {
        LASUser user = new LASUser();
        // Linking a new user creates it on the server, gives it an objectId and makes it the
        // current user.
        assertNull(link(user, AuthType.FACEBOOK, "fb1"));
        assertNotNull(user.getObjectId());
        assertSame(user, LASUser.getCurrentUser());

        // A second link on the same user updates that server record, which must then hold both
        // auth entries.
        assertNull(link(user, AuthType.TWITTER, "tw1"));
        JSONObject saved = null;
        for (JSONObject candidate : stub.find("users")) {
            saved = user.getObjectId().equals(candidate.optString("objectId")) ? candidate : saved;
        }
        assertEquals("fb1", saved.getJSONObject("authData").getJSONObject("facebook").getString("id"));
        assertEquals("tw1", saved.getJSONObject("authData").getJSONObject("twitter").getString("id"));

        String onDisk = LASUser.currentUserFile().readString();
        assertEquals(user.getObjectId(), new JSONObject(onDisk).getString("objectId"));
        // Saving the unchanged user again must rewrite the file with identical text.
        TestUtils.saveUserToDisk(user);
        assertEquals(onDisk, LASUser.currentUserFile().readString());

        TestUtils.clearCurrentUserFromMemory();
        // getCurrentUser gives null once the memory copy is cleared, even though the file was not
        // removed.
        assertNull(LASUser.getCurrentUser());

        // The wrong client key stays in force until the next Backend.start, and the server refuses
        // the link with 401.
        TestUtils.initialize(RuntimeEnvironment.getApplication(), Backend.APP_ID, "wrongKey");
        LASException e = link(new LASUser(), AuthType.FACEBOOK, "fb2");
        assertEquals(401, e.getHttpStatusCode());
        assertEquals(401, e.getCode());
    }

    private static Object[] find(String installationId) throws Exception {
        // The slots hold the found installation, the exception, and a non-null done marker that
        // the callback sets.
        final Object[] result = new Object[3];
        LASInstallation installation = new LASInstallation();
        installation.setInstallationId(installationId);
        TestUtils.findByInstallationId(installation, new GetCallback<LASInstallation>() {
            @Override
            public void done(LASInstallation found, LASException exception) {
                result[0] = found;
                result[1] = exception;
                result[2] = true;
            }
        });
        Backend.await(() -> result[2] != null);
        return result;
    }

    @Test
    public void findsAnInstallationByItsId() throws Exception {
        Object[] found = find("seed-installation-1");
        assertNotNull(((LASInstallation) found[0]).getObjectId());

        Object[] missing = find("no-such-installation");
        assertNull(missing[0]);
        assertEquals(LASException.OBJECT_NOT_FOUND, ((LASException) missing[1]).getCode());
    }

    @Test
    public void theInstallationIdIsRestoredFromWhateverIsLeft() {
        // With every copy gone, a fresh installation id is made and written to disk, and the app
        // user id equals it.
        TestUtils.clearAllLocalData();
        TestUtils.clearInstallationFromSDCard();
        LASInstallation installation = LASInstallation.getCurrentInstallation();
        String id = installation.getInstallationId();
        assertTrue(TestUtils.isInstallationIdMatchesDisk(installation));
        assertEquals(id, LASInstallation.getAppUserId());

        // Only the external storage copy is left; the id read back from it must be the same, and
        // it is written to disk again.
        TestUtils.clearInstallationFromDataAndMemory();
        assertFalse(TestUtils.isInstallationIdMatchesDisk(installation));
        assertEquals(id, LASInstallation.getCurrentInstallation().getInstallationId());
        assertTrue(TestUtils.isInstallationIdMatchesDisk(installation));

        TestUtils.clearInstallationFromDataAndMemory();
        TestUtils.clearInstallationFromSDCard();
        // With no copy left, a different id is created, and the old installation object no longer
        // matches disk.
        assertNotEquals(id, LASInstallation.getCurrentInstallation().getInstallationId());
        assertFalse(TestUtils.isInstallationIdMatchesDisk(installation));
    }

    @Test
    public void localDataIsWrittenAndCleared() throws Exception {
        TestUtils.init();
        assertEquals(Backend.APP_ID, TestUtils.getFileAppId());
        assertEquals(Backend.APP_ID, TestUtils.getFileHdnAppId());
        File cached = new File(TestUtils.getLASCacheDir("local"), "cached");
        assertTrue(cached.createNewFile());

        // Clearing all local data removes the app id file and the files in the local cache folder.
        TestUtils.clearAllLocalData();
        assertNull(TestUtils.getFileAppId());
        assertFalse(cached.exists());

        LASInstallation installation = LASInstallation.getCurrentInstallation();
        installation.setObjectId("installation1");
        // The saving form carries both the objectId and the installation id.
        JSONObject json = TestUtils.toJsonObjectForSaving(installation);
        assertEquals("installation1", json.getString("objectId"));
        assertEquals(installation.getInstallationId(), json.getString("installationId"));

        LASPassport.currentPassportFile().writeString("{}");
        // Logging out the passport deletes its file.
        TestUtils.logOutPassport();
        assertFalse(LASPassport.currentPassportFile().exist());
    }
}

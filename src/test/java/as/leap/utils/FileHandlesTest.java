/*
 * Tests FileHandles under Robolectric against real files in a fresh folder that setUp makes under
 * the app's files dir for each test. Handles for every storage kind (files, cache, absolute,
 * sdcard) must round-trip strings, bytes, JSON and CSV, both plain and with Base64 encoding, while
 * asset handles read but refuse writes and deletes. One scenario of copy, move, rename and
 * directory operations runs on plain handles and again on synchronized wrappers. A two-thread test
 * copies between synchronized handles in both directions, and another checks that sdcard handles
 * need a mounted card.
 */
package as.leap.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import as.leap.LASConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileHandlesTest {

    private File root;

    @Before
    public void setUp() {
        LASConfig.initialize(RuntimeEnvironment.getApplication(), "appId", "clientKey");
        // Marks the card as mounted so FileHandles.sdcard can make handles;
        // sdcardNeedsAMountedCard overrides this for its own case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The nanoTime suffix gives each test its own folder, so files left by another test can't
        // collide, for example making copyTo throw because its target already exists.
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fh" + System.nanoTime());
    }

    @Test
    public void eachStorageTypeWritesAndReadsBack() throws Exception {
        // The relative handles use this test's folder name as a subfolder, so each storage kind
        // keeps its own per-test files.
        String name = root.getName();
        for (FileHandles.FileHandle handle : Arrays.asList(FileHandles.files(name + "/f"), FileHandles.cache(name + "/c"),
                FileHandles.absolute(new File(root, "a")), FileHandles.sdcard(name + "/s"))) {
            handle.writeString("héllo");
            assertEquals("héllo", handle.readString());
            handle.writeBytes(new byte[]{1, 2, 3});
            assertArrayEquals(new byte[]{1, 2, 3}, handle.readBytes());
            handle.writeJSONObject(new JSONObject("{\"k\":1}"));
            assertEquals(1, handle.readJSONObject().getInt("k"));
            // Two rows are written, then one more is appended with the append flag, so readCSV
            // must give three rows; the quoted comma in "b,c" must stay inside one field.
            handle.writeCSV(Arrays.asList(new String[]{"a", "b,c"}, new String[]{"d", "e"}), "UTF-8");
            handle.writeCSV(new String[]{"f", "g"}, "UTF-8", true);
            List<String[]> lines = handle.readCSV("UTF-8");
            assertArrayEquals(new String[]{"a", "b,c"}, lines.get(0));
            assertEquals(3, lines.size());

            // Once NO_WRAP is set, the handle encodes on write and decodes on read; a fresh
            // absolute handle with no Base64 type shows the raw encoded bytes on disk.
            handle.setBase64Type(Base64.NO_WRAP);
            handle.writeString("secret");
            assertEquals("secret", handle.readString());
            assertEquals(Base64.encodeToString("secret".getBytes(), Base64.NO_WRAP),
                    FileHandles.absolute(handle.getFile()).readString());
            handle.writeJSONObject(new JSONObject("{\"k\":2}"));
            assertEquals(2, handle.readJSONObject().getInt("k"));
        }

        // Assets are read-only, so writing and deleting are both expected to throw.
        FileHandles.FileHandle asset = FileHandles.assets("/geoid_map/README.md");
        assertTrue(asset.exist());
        assertNotNull(asset.readString());
        assertThrows(RuntimeException.class, () -> asset.writeString("x"));
        assertThrows(RuntimeException.class, asset::delete);
    }

    @Test
    public void copiesMovesRenamesAndDeletes() {
        copyMoveRenameDelete(false);
    }

    @Test
    public void synchronizedHandlesCopyMoveRenameAndDelete() {
        copyMoveRenameDelete(true);
    }

    /**
     * Wraps the handle when asked, so the same scenario runs on plain and synchronized handles.
     */
    private FileHandles.FileHandle handle(String name, boolean synchronize) {
        FileHandles.FileHandle handle = FileHandles.absolute(new File(root, name));
        return synchronize ? FileHandles.synchronizedHandle(handle) : handle;
    }

    private void copyMoveRenameDelete(boolean synchronize) {
        FileHandles.FileHandle source = handle("one.txt", synchronize);
        source.writeString("data");
        FileHandles.FileHandle copy = handle("two.txt", synchronize);
        assertTrue(source.copyTo(copy));
        assertEquals("data", copy.readString());
        FileHandles.FileHandle large = handle("large.txt", synchronize);
        assertTrue(source.copyLargeTo(large));
        assertEquals("data", large.readString());

        // The copy target now exists: copyTo reports this by throwing, while moveTo only returns
        // false.
        assertThrows(RuntimeException.class, () -> source.copyTo(copy));
        assertFalse(source.moveTo(copy));

        FileHandles.FileHandle moved = handle("three.txt", synchronize);
        assertTrue(copy.moveTo(moved));
        assertFalse(new File(root, "two.txt").exists());
        assertEquals("data", moved.readString());

        FileHandles.FileHandle renamed = handle("four.txt", synchronize);
        assertTrue(moved.renameTo(renamed));
        assertEquals("data", renamed.readString());
        assertTrue(renamed.delete());
        assertFalse(new File(root, "four.txt").exists());

        FileHandles.FileHandle tree = handle("tree", synchronize);
        // Written through a plain handle; the test relies on writeString making the missing
        // tree/sub folders.
        handle("tree/sub/leaf.txt", false).writeString("leaf");
        FileHandles.FileHandle treeCopy = handle("treeCopy", synchronize);
        assertTrue(tree.copyDirectoryTo(treeCopy));
        assertEquals("leaf", handle("treeCopy/sub/leaf.txt", false).readString());
        FileHandles.FileHandle treeMoved = handle("treeMoved", synchronize);
        assertTrue(treeCopy.moveDirectoryTo(treeMoved));
        assertFalse(new File(root, "treeCopy").exists());
        assertEquals("leaf", handle("treeMoved/sub/leaf.txt", false).readString());
        // deleteChildren must empty the folder but keep it, since list() on a missing folder gives
        // null and the length check would throw.
        treeMoved.deleteChildren();
        assertEquals(0, new File(root, "treeMoved").list().length);
        tree.deleteDirectory();
        assertFalse(new File(root, "tree").exists());
    }

    @Test
    public void synchronizedHandlesPassTheirSettingOnAndCopyBothWaysAtOnce() throws Exception {
        FileHandles.FileHandle a = handle("a.txt", true);
        FileHandles.FileHandle b = handle("b.txt", true);
        // The Base64 setting made on the synchronized wrapper must reach the file: "a" lands on
        // disk in encoded form, and after reset as plain text.
        a.setBase64Type(Base64.NO_WRAP);
        a.writeString("a");
        assertEquals("YQ==", FileHandles.absolute(a.getFile()).readString());
        a.resetBase64Type();
        a.writeString("a");
        assertEquals("a", FileHandles.absolute(a.getFile()).readString());

        // Each thread copies 20000 times in opposite directions at once; most copies throw because
        // the target exists, so the test only checks that both finish within 20 seconds each,
        // meaning the two handles don't deadlock.
        Thread there = copyOften(a, b);
        Thread back = copyOften(b, a);
        there.join(20000);
        back.join(20000);
        assertFalse(there.isAlive() || back.isAlive());
    }

    private static Thread copyOften(FileHandles.FileHandle from, FileHandles.FileHandle to) {
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                try {
                    from.copyTo(to);
                } catch (RuntimeException e) {
                    // the target exists
                }
            }
        });
        // Daemon threads can't keep the JVM running if they hang and the assertion fails.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void sdcardNeedsAMountedCard() {
        // With the card removed, sdcard must fail when the handle is made, while internal files
        // still give a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertThrows(RuntimeException.class, () -> FileHandles.sdcard("x"));
        assertNotEquals(null, FileHandles.files("x").getFile());
    }
}

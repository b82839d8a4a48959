/*
 * Writes each entry to a file named by a rising stamp and the entry's kind, then drops the oldest
 * files until both bounds hold. loadFiles gives the oldest batch, which the caller passes back to
 * deleteFiles to remove exactly those files. Every public method locks the instance.
 */
package unnamed;

import as.leap.ILASCache;
import as.leap.utils.FileHandles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps records as files in one folder, at most maxFiles of them and maxBytes in all; past either
 * bound the oldest go first. File names sort oldest first.
 */
public class CacheStore {

    private static long lastStamp;

    private final FileHandles.FileHandle dir;
    private final int maxBytes;
    private final int maxFiles;

    public CacheStore(FileHandles.FileHandle dir, int maxBytes, int maxFiles) {
        this.dir = dir;
        this.maxBytes = maxBytes;
        this.maxFiles = maxFiles;
    }

    public synchronized File save(ILASCache.Entry entry) {
        // Current milliseconds times 1000, but never below the last stamp plus one: two saves in
        // the same millisecond, at 5, get 5000 and 5001, so names stay unique and ordered.
        lastStamp = Math.max(System.currentTimeMillis() * 1000, lastStamp + 1);
        // Zero-padding to 19 digits makes text order equal numeric order, which sortedFiles relies
        // on.
        File file = new File(dir.getFile(), String.format(Locale.US, "%019d.%s", lastStamp, entry.mKind));
        FileHandles.absolute(file).writeString(entry.mData);

        List<File> files = sortedFiles();
        long bytes = 0;
        for (File f : files) {
            bytes += f.length();
        }
        // Stops when the list is empty, and it can remove the file just written if that file alone
        // is over maxBytes.
        while (!files.isEmpty() && (files.size() > maxFiles || bytes > maxBytes)) {
            File oldest = files.remove(0);
            bytes -= oldest.length();
            oldest.delete();
        }
        return file;
    }

    public synchronized List<File> loadFiles(int count) {
        List<File> files = sortedFiles();
        return new ArrayList<File>(files.subList(0, Math.min(count, files.size())));
    }

    public synchronized void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }

    private List<File> sortedFiles() {
        File[] files = dir.listFiles();
        // A null listing counts as an empty folder.
        List<File> list = new ArrayList<File>(files == null ? new ArrayList<File>() : Arrays.asList(files));
        list.sort(null);
        return list;
    }
}

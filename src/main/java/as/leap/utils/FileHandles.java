/*
 * Wraps a java.io.File together with a storage location so callers can read, write, copy, move and
 * delete app files through one handle type. The static creators resolve a relative path against
 * the SD card root or the app's files or cache directory, or keep it unchanged for assets and
 * absolute paths. FileHandle then dispatches each operation on that location; assets can be read
 * but not written or deleted. A per-handle Base64 mode, set before reading or writing, makes the
 * string, byte and JSON methods encode on write and decode on read. ConcurrentFileHandle wraps a
 * handle and guards its operations with a read-write lock.
 */
package as.leap.utils;

import android.content.Context;
import android.util.Base64;

import as.leap.LASConfig;
import as.leap.LASLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public final class FileHandles {

    private final static String TAG = FileHandles.class.getName();

    private FileHandles() {
    }

    /**
     * ASSETS handles are read through the app's asset manager and refuse writes and deletes; the
     * other four are ordinary files and differ only in how the path given to the creator is
     * resolved.
     */
    public static enum StorageType {
        ASSETS, SDCARD, FILES, ABSOLUTE, CACHE
    }

    //*****************creator functions************************************
    public static FileHandle assets(String rootPath) {
        return new FileHandle(rootPath, StorageType.ASSETS);
    }

    public static FileHandle sdcard(String rootPath) {
        return new FileHandle(rootPath, StorageType.SDCARD);
    }

    public static FileHandle files(String rootPath) {
        return new FileHandle(rootPath, StorageType.FILES);
    }

    public static FileHandle absolute(File file) {
        return new FileHandle(file, StorageType.ABSOLUTE);
    }


    /**
     * The child always gets type ABSOLUTE, whatever the parent's type; for example a files("logs")
     * parent with name "a.txt" gives a.txt inside logs under the app's files directory, handled as
     * a plain file from then on.
     */
    public static FileHandle absolute(FileHandle parent, String name) {
        return new FileHandle(new File(parent.getFile(), name), StorageType.ABSOLUTE);
    }

    public static FileHandle cache(String rootPath) {
        return new FileHandle(rootPath, StorageType.CACHE);
    }

    /**
     * An existing wrapper is returned unchanged so locks are never stacked; any other handle gets
     * a new wrapper with its own lock, so two calls on the same plain handle yield wrappers that
     * do not exclude each other.
     */
    public static FileHandle synchronizedHandle(FileHandle handle) {
        if (handle instanceof ConcurrentFileHandle) return handle;
        return new ConcurrentFileHandle(handle);
    }

    public static class FileHandle {

        /**
         * Read once when the class is initialised; the FILES and CACHE constructors and every
         * ASSETS read go through it, so LASConfig has to hold the application context before the
         * first handle is built.
         */
        private static final Context context = LASConfig.getApplicationContext();

        private File file;

        private StorageType type;

        /**
         * -1 means plain content; any other value is passed as the flags to android.util.Base64,
         * so the string, byte and JSON writers store encoded text and the matching readers decode
         * it. Reads must use the same flags as the write that produced the file.
         */
        private int base64Type = -1;

        FileHandle() {
        }

        FileHandle(String rootPath, StorageType type) {

            this.type = type;

            resetBase64Type();

            if (type == StorageType.SDCARD) {

                File rootDir = FileUtils.getSDCardDir();

                // Without an SD card directory the handle cannot be built: construction fails here
                // with a RuntimeException instead of producing a handle that only fails later.
                if (rootDir == null)
                    throw new RuntimeException("cannot found any sd card for using");

                this.file = new File(rootDir, rootPath);

            } else if (type == StorageType.FILES) {

                this.file = new File(context.getFilesDir(), rootPath);

            } else if (type == StorageType.CACHE) {

                this.file = new File(context.getCacheDir(), rootPath);

            } else {

                // ASSETS and ABSOLUTE keep the path as given; for assets it is later used as a
                // path inside the asset manager, not on disk.
                this.file = new File(rootPath);

            }
        }

        FileHandle(File file, StorageType type) {
            this.file = file;
            this.type = type;

            resetBase64Type();
        }

        public void setBase64Type(int base64Type) {
            this.base64Type = base64Type;
        }

        public void resetBase64Type() {
            this.base64Type = -1;
        }

        public boolean isFile() {
            return file.isFile();
        }

        public boolean isDirectory() {
            return file.isDirectory();
        }

        public boolean exist() {
            // Assets are not checked on disk and always count as present, so notExist never
            // short-circuits an asset read; a missing asset surfaces instead as an IOException
            // from the asset manager's open.
            if (type == StorageType.ASSETS)
                return true;
            return file.exists();
        }

        public boolean notExist() {
            return !exist();
        }

        public File getFile() {
            return file;
        }

        public File[] listFiles() {
            return file.listFiles();
        }

        /**
         * Each child becomes an ABSOLUTE handle, even under an assets or files handle. Returns
         * null, not an empty array, whenever File.listFiles does, as it does for a path that is
         * not a directory.
         */
        public FileHandle[] listHandles() {

            File[] temp = listFiles();

            if (temp != null) {

                int length = temp.length;

                FileHandle[] handles = new FileHandle[length];

                for (int i = 0; i < length; i++) {
                    handles[i] = FileHandles.absolute(temp[i]);
                }

                return handles;
            }

            return null;
        }

        public InputStream getInputStream() throws IOException {

            switch (type) {

                case ASSETS:
                    // The asset manager takes paths without a leading slash, so the first slash of
                    // the canonical path is removed; a canonical path /data/a.json is opened as
                    // data/a.json.
                    String assetPath = file.getCanonicalPath();
                    return context.getAssets().open(assetPath.replaceFirst("/", ""));

                case SDCARD:
                case FILES:
                case ABSOLUTE:
                case CACHE:
                    return new FileInputStream(file);
            }
            return null;
        }

        public OutputStream getOutputStream() throws IOException {
            return getOutputStream(false);
        }

        public OutputStream getOutputStream(boolean append) throws IOException {

            switch (type) {

                case ASSETS:
                    // Assets are read-only: asking for an output stream throws an unchecked
                    // exception before anything is opened.
                    throw new RuntimeException("no permission for writing");

                case SDCARD:
                case FILES:
                case ABSOLUTE:
                case CACHE:
                    return FileUtils.getOutputStream(file, append);
            }
            return null;
        }

        public boolean delete() {

            switch (type) {

                case ASSETS:
                    // Deleting an asset throws instead of returning false, so callers on assets
                    // get an exception, not a result.
                    throw new RuntimeException("no permission for deleting");

                case SDCARD:
                case FILES:
                case ABSOLUTE:
                case CACHE:
                    return FileUtils.deleteFile(file);

            }
            return false;
        }

        /**
         * Unlike delete, this and deleteChildren hand the file to FileUtils without checking the
         * storage type.
         */
        public void deleteDirectory() {
            FileUtils.recursiveDelete(file);
        }

        public void deleteChildren() {
            FileUtils.deleteChildren(file);
        }

        public void writeString(String content) {
            writeString(content, false);
        }

        /**
         * Failures are logged and swallowed, so a caller cannot tell a failed write from a
         * successful one. In Base64 mode the text is turned into bytes with the platform default
         * charset and those bytes are encoded; readString decodes with the same default charset.
         */
        public void writeString(String content, boolean append) {
            try {
                if (base64Type == -1) {
                    FileUtils.writeString(getOutputStream(append), content);
                } else {
                    String base64content = Base64.encodeToString(content.getBytes(), base64Type);
                    FileUtils.writeString(getOutputStream(append), base64content);
                }
            } catch (IOException e) {
                LASLog.e(TAG, e);
            }
        }

        public void writeBytes(byte[] bytes) {
            writeBytes(bytes, false);
        }

        /**
         * Same pattern as writeString: the raw bytes are Base64-encoded first when the mode is
         * set, and IO errors are only logged.
         */
        public void writeBytes(byte[] bytes, boolean append) {
            try {
                if (base64Type == -1) {
                    FileUtils.writeBytes(getOutputStream(append), bytes);
                } else {
                    byte[] base64Bytes = Base64.encode(bytes, base64Type);
                    FileUtils.writeBytes(getOutputStream(append), base64Bytes);
                }
            } catch (IOException e) {
                LASLog.e(TAG, e);
            }
        }

        public void writeJSONObject(JSONObject json) {
            writeJSONObject(json, false);
        }

        /**
         * In Base64 mode the JSON text is encoded and written as a string, so readJSONObject has
         * to decode it through readString before parsing.
         */
        public void writeJSONObject(JSONObject json, boolean append) {
            try {
                if (base64Type == -1) {
                    FileUtils.writeJSONObject(getOutputStream(append), json);
                } else {
                    String base64Json = Base64.encodeToString(json.toString().getBytes(), base64Type);
                    FileUtils.writeString(getOutputStream(append), base64Json);
                }
            } catch (IOException e) {
                LASLog.e(TAG, e);
            }
        }

        /**
         * Moves by copying and then deleting the source. An existing target returns false here
         * before copyTo, which would throw on it, is reached. On success this handle points at the
         * target's file but keeps its own type; on a failed copy the source is left as it was.
         */
        public boolean moveTo(FileHandle target) {

            if (target.exist()) return false;

            boolean success = copyTo(target);

            if (success) {
                delete();
                this.file = target.file;
            }

            return success;
        }

        /**
         * Directory version of moveTo: copies the whole tree, then calls deleteDirectory on the
         * source, then repoints this handle at the target's file.
         */
        public boolean moveDirectoryTo(FileHandle target) {

            if (target.exist()) return false;

            boolean success = copyDirectoryTo(target);

            if (success) {
                deleteDirectory();
                this.file = target.file;
            }

            return success;
        }

        /**
         * The target must not exist yet, otherwise a RuntimeException is thrown. The input stream
         * is closed in the finally block on every path; any IOException, including a failure to
         * open either stream, is logged and yields false.
         */
        public boolean copyTo(FileHandle target) {

            if (target.exist())
                throw new RuntimeException("file already exist");

            try {
                InputStream is = getInputStream();
                try {
                    FileUtils.copyTo(is, target.getOutputStream());
                } finally {
                    is.close();
                }
                return true;
            } catch (IOException e) {
                LASLog.e(TAG, e);
                return false;
            }
        }

        public boolean copyDirectoryTo(FileHandle target) {

            // Only an existing directory is copied; anything else returns false without touching
            // the target.
            if (!isDirectory() || !exist()) return false;

            target.mkDirs();//创建多层文件夹

            FileHandle[] tempHandles = this.listHandles();

            // Children are visited one level at a time: subdirectories recurse with a matching
            // child handle under the target, files go through copyTo. Child results are not
            // checked, so true comes back once every child has been visited; copying a directory
            // holding b/c.txt into x creates x, then x/b, then x/b/c.txt.
            for (FileHandle handle : tempHandles) {

                FileHandle temp = FileHandles.absolute(target, handle.file.getName());//转换为HandleFile

                if (handle.isDirectory()) {

                    handle.copyDirectoryTo(temp);

                } else {

                    handle.copyTo(temp);
                }
            }

            return true;
        }

        /**
         * Same contract as copyTo, with the bytes moved by FileUtils.copyLargeTo instead.
         */
        public boolean copyLargeTo(FileHandle target) {

            if (target.exist())
                throw new RuntimeException("file already exist");

            try {
                InputStream is = getInputStream();
                try {
                    FileUtils.copyLargeTo(is, target.getOutputStream());
                } finally {
                    is.close();
                }
                return true;
            } catch (IOException e) {
                LASLog.e(TAG, e);
                return false;
            }
        }

        /**
         * Renames on disk with File.renameTo and repoints this handle only when that reports
         * success; the type is kept, so a renamed FILES handle still reports FILES.
         */
        public boolean renameTo(FileHandle target) {
            boolean success = this.file.renameTo(target.getFile());

            if (success) {
                this.file = target.file;
            }

            return success;
        }

        public List<String[]> readCSV(String charsetName) {

            // CSV reading and writing ignore the Base64 mode and work on the stream directly; a
            // missing file or an IOException gives null.
            if (notExist()) return null;

            try {
                return FileUtils.readCSV(getInputStream(), charsetName);
            } catch (IOException e) {
                LASLog.e(TAG, e);
            }

            return null;
        }

        /**
         * Wraps the single row in a one-element list and goes through the three-argument overload,
         * so on a synchronized handle this still runs under its write lock.
         */
        public void writeCSV(String[] line, String charsetName, boolean append){
            List<String[]> lines =  new ArrayList<String[]>();
            lines.add(line);
            writeCSV(lines,charsetName,append);
        }

        public void writeCSV(List<String[]> lines, String charsetName) {
            writeCSV(lines, charsetName, false);
        }

        public void writeCSV(List<String[]> lines, String charsetName, boolean append) {
            try {
                FileUtils.writeCSV(getOutputStream(append), lines, charsetName);
            } catch (IOException e) {
                LASLog.e(TAG, e);
            }
        }

        public String readString() {

            if (notExist()) return null;

            try {
                if (base64Type == -1) {
                    return FileUtils.readString(getInputStream());
                } else {
                    String base64Content = FileUtils.readString(getInputStream());
                    byte[] base64Bytes = Base64.decode(base64Content, base64Type);
                    return new String(base64Bytes);
                }

            } catch (IOException e) {
                LASLog.e(TAG, e);
            }

            return null;
        }

        /**
         * Goes through readBytes, so Base64 decoding still applies, then decodes the bytes with
         * the given charset. A missing file or failed read gives null, and a charset name the
         * runtime rejects becomes a RuntimeException.
         */
        public String readString(Charset charset) {

            if (notExist()) return null;

            byte[] data = readBytes();
            if (data == null) return null;

            try {
                return new String(data, charset.displayName());
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        public byte[] readBytes() {

            if (notExist()) return null;

            try {
                if (base64Type == -1) {
                    return FileUtils.readBytes(getInputStream());
                } else {
                    byte[] base64Bytes = FileUtils.readBytes(getInputStream());
                    return Base64.decode(base64Bytes, base64Type);
                }
            } catch (IOException e) {
                LASLog.e(TAG, e);
            }

            return null;
        }

        /**
         * Any exception, including malformed JSON, is logged and turned into null. In Base64 mode
         * the decoded text comes from readString and is then parsed.
         */
        public JSONObject readJSONObject() {

            if (notExist()) return null;

            try {
                if (base64Type == -1) {
                    return FileUtils.readJSONObject(getInputStream());
                } else {
                    String content = readString();
                    return new JSONObject(content);
                }
            } catch (Exception e) {
                LASLog.e(TAG, e);
            }

            return null;
        }

        /**
         * Returns false both when the path already exists and when File.mkdirs fails, so false
         * alone does not mean the directory is missing; an ASSETS handle always gets false because
         * exist is true for it.
         */
        public boolean mkDirs() {
            return !exist() && file.mkdirs();
        }

        /**
         * False when the file already exists or when creation throws an IOException, which is
         * logged.
         */
        public boolean createNewFile() {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                LASLog.e(TAG, e);
            }
            return false;
        }
    }

    /**
     * Reads share the read lock; writes, moves and deletes take the write lock. Only the
     * overridden methods reach the delegate. The rest run on this object's own fields, of which
     * file and type are copied from the delegate.
     */
    public static class ConcurrentFileHandle extends FileHandle {

        /**
         * Hands every wrapper a distinct, increasing order number, which lockInOrder compares.
         */
        private static final AtomicLong created = new AtomicLong();

        private FileHandle delegate;//组合的方式进行同步
        /**
         * Belongs to this wrapper alone, so exclusion holds only among callers that share this
         * wrapper object.
         */
        private ReentrantReadWriteLock lock;
        private final long order = created.getAndIncrement();

        /**
         * Uses the no-argument FileHandle constructor, so this wrapper's own base64Type stays at
         * -1; the Base64 mode that counts is the delegate's, which the overridden methods use.
         */
        ConcurrentFileHandle(FileHandle handle) {
            this.delegate = handle;
            this.lock = new ReentrantReadWriteLock();
            super.file = handle.getFile();// 不感觉不到文件变化
            super.type = handle.type;
        }

        /**
         * Takes the older handle's lock first, whichever side it is on, so that opposite copies
         * or moves between the same two handles cannot each hold one lock and wait for the other.
         */
        private void lockInOrder(Lock own, ConcurrentFileHandle target, Lock targets) {
            // Handles created earlier have smaller orders. For handles of order 3 and 7, a copy
            // from 3 to 7 and a move from 7 to 3 both start with order 3's lock. When target is
            // this handle the orders are equal and the else branch takes the write lock before the
            // read lock, an order ReentrantReadWriteLock allows; read first would block.
            if (order < target.order) {
                own.lock();
                targets.lock();
            } else {
                targets.lock();
                own.lock();
            }
        }

        @Override
        public void setBase64Type(int base64Type) {
            // Under the write lock no read or write on this wrapper is midway through using the
            // old mode when it changes.
            lock.writeLock().lock();
            try {
                this.delegate.setBase64Type(base64Type);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void resetBase64Type() {
            lock.writeLock().lock();
            try {
                this.delegate.resetBase64Type();
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeString(String content) {
            // Writes take the write lock, so they exclude each other and every reader on this
            // wrapper.
            lock.writeLock().lock();
            try {
                this.delegate.writeString(content);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeString(String content, boolean append) {
            lock.writeLock().lock();
            try {
                this.delegate.writeString(content, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes) {
            lock.writeLock().lock();
            try {
                this.delegate.writeBytes(bytes);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes, boolean append) {
            lock.writeLock().lock();
            try {
                this.delegate.writeBytes(bytes, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeCSV(List<String[]> lines, String charsetName) {
            lock.writeLock().lock();
            try {
                this.delegate.writeCSV(lines, charsetName);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeCSV(List<String[]> lines, String charsetName, boolean append) {
            lock.writeLock().lock();
            try {
                this.delegate.writeCSV(lines, charsetName, append);
            } finally {
                lock.writeLock().unlock();
            }
        }


        @Override
        public void writeJSONObject(JSONObject json) {
            lock.writeLock().lock();
            try {
                this.delegate.writeJSONObject(json);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject json, boolean append) {
            lock.writeLock().lock();
            try {
                this.delegate.writeJSONObject(json, append);
            } finally {
                lock.writeLock().unlock();
            }
        }


        @Override
        public String readString() {
            // Readers proceed together, but one arriving during a write waits until it ends, so it
            // never sees a half-written file from this wrapper.
            lock.readLock().lock();
            try {
                return this.delegate.readString();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public String readString(Charset charset) {
            lock.readLock().lock();
            try {
                return this.delegate.readString(charset);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public byte[] readBytes() {
            lock.readLock().lock();
            try {
                return this.delegate.readBytes();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public List<String[]> readCSV(String charsetName) {
            lock.readLock().lock();
            try {
                return this.delegate.readCSV(charsetName);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public JSONObject readJSONObject() {
            lock.readLock().lock();
            try {
                return this.delegate.readJSONObject();
            } finally {
                lock.readLock().unlock();
            }
        }


        @Override
        public boolean renameTo(FileHandle target) {

            // Two-handle operations need the target's lock too, so a plain target is rejected
            // before any lock is taken.
            if (!(target instanceof ConcurrentFileHandle))
                throw new IllegalArgumentException("the target handle must be synchronized");

            ConcurrentFileHandle t = (ConcurrentFileHandle) target;

            // Every two-handle method takes both locks through lockInOrder.
            lockInOrder(lock.writeLock(), t, t.lock.writeLock());
            try {
                // The source file disappears and the target path gains a file, so both sides are
                // held exclusively.
                return this.delegate.renameTo(t);
            } finally {
                // Release order cannot cause deadlock, so the target is released before this
                // handle whichever was locked first.
                t.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }

        }

        @Override
        public boolean copyTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle))
                throw new IllegalArgumentException("the target handle must be synchronized");

            ConcurrentFileHandle t = (ConcurrentFileHandle) target;

            // The source is only read, so its read lock suffices, while the target, which gains a
            // new file, is held exclusively.
            lockInOrder(lock.readLock(), t, t.lock.writeLock());
            try {
                // The delegate treats t as a plain FileHandle: its exist and getOutputStream calls
                // run on the wrapper's copied file and type without taking any further lock.
                return this.delegate.copyTo(t);
            } finally {
                t.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean copyLargeTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle))
                throw new IllegalArgumentException("the target handle must be synchronized");

            ConcurrentFileHandle t = (ConcurrentFileHandle) target;

            lockInOrder(lock.readLock(), t, t.lock.writeLock());
            try {
                return this.delegate.copyLargeTo(t);
            } finally {
                t.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }


        @Override
        public boolean copyDirectoryTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle))
                throw new IllegalArgumentException("the target handle must be synchronized");

            ConcurrentFileHandle t = (ConcurrentFileHandle) target;

            lockInOrder(lock.readLock(), t, t.lock.writeLock());
            try {
                return this.delegate.copyDirectoryTo(t);
            } finally {
                t.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean moveDirectoryTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle))
                throw new IllegalArgumentException("the target handle must be synchronized");

            ConcurrentFileHandle t = (ConcurrentFileHandle) target;
            // Moving deletes the source, so unlike the copies both sides take the write lock.
            lockInOrder(lock.writeLock(), t, t.lock.writeLock());
            try {
                return this.delegate.moveDirectoryTo(t);
            } finally {
                t.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean moveTo(FileHandle target) {

            if (!(target instanceof ConcurrentFileHandle))
                throw new IllegalArgumentException("the target handle must be synchronized");

            ConcurrentFileHandle t = (ConcurrentFileHandle) target;
            lockInOrder(lock.writeLock(), t, t.lock.writeLock());
            try {
                return this.delegate.moveTo(t);
            } finally {
                t.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean delete() {
            // Deletes take the write lock so that no read on this wrapper is in progress when the
            // file goes away.
            lock.writeLock().lock();
            try {
                return this.delegate.delete();
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteDirectory() {
            lock.writeLock().lock();
            try {
                this.delegate.deleteDirectory();
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteChildren() {
            lock.writeLock().lock();
            try {
                this.delegate.deleteChildren();
            } finally {
                lock.writeLock().unlock();
            }
        }


        @Override
        public File[] listFiles() {
            lock.readLock().lock();
            try {
                return this.delegate.listFiles();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public FileHandle[] listHandles() {
            lock.readLock().lock();
            try {
                // The handles returned are plain ABSOLUTE handles, not wrappers, so using them
                // takes no lock.
                return this.delegate.listHandles();
            } finally {
                lock.readLock().unlock();
            }
        }
    }
}

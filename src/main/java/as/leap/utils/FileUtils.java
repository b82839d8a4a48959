/*
 * Static helpers that move text, bytes, JSON and CSV between streams and files, all through one
 * buffered copy loop. Read helpers read to the end of the stream. Text is UTF-8 except in the CSV
 * helpers, which take a charset name.
 */
package as.leap.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream and file helpers. Writes and reads close the stream they are given; copyTo closes only
 * its output, so that one input (such as a zip stream) can be copied from several times.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The SD card's root, or null when no card is mounted.
     */
    public static File getSDCardDir() {
        // Only a mounted, writable card counts; a card mounted read-only also returns null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    public static OutputStream getOutputStream(File file, boolean append) throws IOException {
        File parent = file.getParentFile();
        // getParentFile is null for a bare file name; the mkdirs result is ignored, so a failure
        // surfaces as the FileOutputStream error.
        if (parent != null) {
            parent.mkdirs();
        }
        return new FileOutputStream(file, append);
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static void recursiveDelete(File file) {
        // Children go first because File.delete fails on a directory that is not empty.
        deleteChildren(file);
        file.delete();
    }

    public static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion.
        if (children == null) {
            return;
        }
        for (File child : children) {
            recursiveDelete(child);
        }
    }

    public static void writeString(OutputStream os, String content) throws IOException {
        writeBytes(os, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeBytes(OutputStream os, byte[] bytes) throws IOException {
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
    }

    public static void writeJSONObject(OutputStream os, JSONObject json) throws IOException {
        writeString(os, json.toString());
    }

    public static String readString(InputStream is) throws IOException {
        return new String(readBytes(is), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Reads until the end of the stream, so the whole content is held in memory.
            copy(is, bytes, 4096);
        } finally {
            is.close();
        }
        return bytes.toByteArray();
    }

    public static JSONObject readJSONObject(InputStream is) throws IOException, JSONException {
        // Throws JSONException when the text is not a single JSON object.
        return new JSONObject(readString(is));
    }

    public static List<String[]> readCSV(InputStream is, String charsetName) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        try {
            for (CSVRecord record : CSVFormat.DEFAULT.parse(new InputStreamReader(is, charsetName))) {
                // Each CSV record becomes one array of its fields, in file order.
                lines.add(record.values());
            }
        } finally {
            is.close();
        }
        return lines;
    }

    public static void writeCSV(OutputStream os, List<String[]> lines, String charsetName) throws IOException {
        Writer writer = new OutputStreamWriter(os, charsetName);
        CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
        try {
            for (String[] line : lines) {
                printer.printRecord((Object[]) line);
            }
        } finally {
            // Closing the printer also closes the writer and the stream under it, flushing
            // whatever the writer buffered.
            printer.close();
        }
    }

    public static void copyTo(InputStream is, OutputStream os) throws IOException {
        try {
            copy(is, os, 4096);
        } finally {
            os.close();
        }
    }

    /**
     * copyTo with a larger buffer, for big files; it closes both streams.
     */
    public static void copyLargeTo(InputStream is, OutputStream os) throws IOException {
        try {
            // 64 * 1024 is 65,536 bytes per read.
            copy(is, os, 64 * 1024);
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * Closes nothing; each caller decides which streams to close.
     */
    private static void copy(InputStream is, OutputStream os, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int len;
        // read returns -1 at the end and may fill the buffer only partly, so only len bytes are
        // written; 10,000 bytes with a 4,096 buffer go out as 4,096, 4,096 and 1,808.
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }
}

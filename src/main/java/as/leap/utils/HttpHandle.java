/*
 * Fetches the body of one HTTP request as a string or bytes through HttpURLConnection. The
 * constructors and fluent setters only store settings, which are read when a read method runs, so
 * each read opens a fresh connection. execute opens the connection, turns an error response into
 * an LASException, passes the body stream to a StreamParser, then closes the stream and
 * disconnects; the read methods differ only in their parser. The try methods turn an LASException
 * into null.
 */
package as.leap.utils;

import as.leap.exception.LASException;
import as.leap.exception.LASExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpHandle extends SourceHandle {

    private String url;
    private String method;
    private int connectTimeout;
    private int readTimeout;
    private Map<String, String> headers;

    public HttpHandle(String url, String method, int connectTimeout, int readTimeout, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.headers = headers;
    }

    public HttpHandle(String url, String method) {
        // Timeouts are in milliseconds, as HttpURLConnection takes them, so the shorter
        // constructors wait up to 15 seconds to connect and 15 seconds per read, and send no extra
        // headers.
        this(url, method, 15000, 15000, null);
    }

    public HttpHandle(String url) {
        this(url, "GET", 15000, 15000, null);
    }

    /**
     * 跟进流读取进度
     *
     * @param progress 区间为 0 - 100
     * @return 是否继续
     */
    private boolean notifyProgress(ProgressCallback callback, int progress) {
        return callback == null || callback.updateProgress(progress);
    }

    /**
     * SocketTimeoutException is caught before the general IOException so a timeout becomes the
     * dedicated timeout error; an LASException from the parser or from an error response passes
     * through unchanged. The finally block runs on every path and ignores failures while closing.
     */
    private <T> T execute(StreamParser<T> parser) throws LASException {

        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            conn = openConnection();
            is = getResponseStream(conn);
            return parser.parse(is);
        } catch (SocketTimeoutException e) {
            throw LASExceptionHandler.timeoutError();
        } catch (IOException e) {
            throw new LASException(e);
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public String readString() throws LASException {

        return execute(new StreamParser<String>() {

            @Override
            public String parse(InputStream inputStream) throws LASException {
                try {
                    return FileUtils.readString(inputStream);
                } catch (IOException e) {
                    throw new LASException(e);
                }
            }
        });
    }

    /**
     * length is the expected body size in bytes and is used only to turn the running total into a
     * percentage.
     */
    public String readString(final int length, final ProgressCallback callback) throws LASException {

        return execute(new StreamParser<String>() {

            @Override
            public String parse(InputStream inputStream) throws LASException {

                // The bytes are decoded once at the end, so that a character split between two
                // reads stays whole.
                ByteArrayOutputStream builder = new ByteArrayOutputStream();

                byte[] buff = new byte[4098];//每次读取4kb的数据
                int len = 0, total = 0;

                boolean next = true;

                try {
                    while ((len = inputStream.read(buff)) > 0) {
                        builder.write(buff, 0, len);

                        total += len;
                        // With length 8196, a first read of 4098 bytes reports 50. A total beyond
                        // length reports more than 100, and a length of zero makes the quotient
                        // infinite, which the int cast turns into Integer.MAX_VALUE.
                        next = notifyProgress(callback, (int) (total * 100f / length));

                        // A callback returning false stops reading; the bytes read so far are
                        // still decoded and returned, and the closing 100 is not sent.
                        if (!next) break;
                    }

                    if (next) notifyProgress(callback, 100);

                } catch (IOException e) {
                    throw new LASException(e);
                } finally {
                    // execute closes the same stream again afterwards and ignores any error from
                    // that second close.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return new String(builder.toByteArray(), StandardCharsets.UTF_8);
            }

        });
    }

    @Override
    public byte[] readBytes() throws LASException {

        return execute(new StreamParser<byte[]>() {

            @Override
            public byte[] parse(InputStream inputStream) throws LASException {
                try {
                    return FileUtils.readBytes(inputStream);
                } catch (IOException e) {
                    throw new LASException(e);
                }
            }

        });
    }

    @Override
    public byte[] tryReadBytes() {
        try {
            return readBytes();
        } catch (LASException e) {
            return null;
        }
    }

    @Override
    public String tryReadString() {
        try {
            return readString();
        } catch (LASException e) {
            return null;
        }
    }

    private HttpURLConnection openConnection() throws IOException {

        // Only builds and configures the connection; nothing is sent until getResponseStream asks
        // for the response code.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setConnectTimeout(connectTimeout);

        conn.setReadTimeout(readTimeout);//超时时间

        // The method is compared case-insensitively so that post or put also enable request
        // output, while setRequestMethod receives the string as given.
        if ("POST".equals(method.toUpperCase(Locale.ENGLISH)) || "PUT".equals(method.toUpperCase(Locale.ENGLISH))) {
            conn.setDoOutput(true); //设置输入输出流
        }

        conn.setRequestMethod(method);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return conn;
    }

    private InputStream getResponseStream(HttpURLConnection conn) throws IOException, LASException {

        // Reading the response code sends the request; only then is there an error stream. A
        // non-null error stream is read in full and raised as an API error carrying the response
        // code.
        int responseCode = conn.getResponseCode();
        InputStream error = conn.getErrorStream();

        if (error != null) {

            LASException e = LASExceptionHandler.apiError(FileUtils.readString(error));
            e.setHttpStatusCode(responseCode);
            throw e;
        }
        return conn.getInputStream();
    }

    /**
     * Stores the caller's map itself, so later appendHeader and contentType calls add entries to
     * that same map.
     */
    public HttpHandle headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpHandle appendHeader(String key, String value) {
        // A HashMap is created on first use so a handle can start without headers; putting an
        // existing key overwrites its value.
        if (headers == null) this.headers = new HashMap<String, String>();
        headers.put(key, value);
        return this;
    }

    public HttpHandle contentType(String type) {
        appendHeader("Content-Type", type);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getPath() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public HttpHandle connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpHandle readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpHandle method(String method) {
        this.method = method;
        return this;
    }

    public interface StreamParser<T> {
        public T parse(InputStream is) throws LASException;
    }

    public static abstract class ProgressCallback {

        /**
         * Starts at 0, so a progress of 0 is never forwarded.
         */
        private Integer lastProgress = 0;

        public abstract boolean onProgress(int percent);

        /**
         * Only strictly higher values reach onProgress; a repeated or lower value returns true
         * without calling it and so can never stop the read. Being private, it is reached only
         * from HttpHandle through notifyProgress.
         */
        private boolean updateProgress(Integer progress) {
            if (progress > lastProgress) {
                lastProgress = progress;
                return onProgress(progress);
            }
            return true;
        }
    }

    /**
     * Lets code outside this class send progress through the same filter, with a null callback
     * counting as continue.
     */
    public static boolean dispatchProgress(HttpHandle handle, ProgressCallback callback, int progress) {
        return handle.notifyProgress(callback, progress);
    }
}

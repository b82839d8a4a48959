/*
 * Wraps android.util.Log for the SDK; only the debug output of the internal class depends on a
 * switch.
 */
package as.leap;

import android.util.Log;

public final class LASLog {

    /**
     * Read only by internal.debug; every other method logs regardless of it.
     */
    public static boolean debugMode;

    private LASLog() {
    }

    public static void i(String tag, String message) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, Throwable throwable) {
        // A throwable without a message is logged as null, with its stack trace attached.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * The SDK's own messages; debug ones are written only in debug mode.
     */
    public static final class internal {

        private internal() {
        }

        public static void debug(String tag, String message) {
            if (debugMode) {
                Log.d(tag, String.valueOf(message));
            }
        }

        public static void error(String tag, String message) {
            e(tag, message);
        }

        public static void logException(String tag, Throwable throwable) {
            e(tag, throwable);
        }
    }
}

/*
 * Holds a process-wide switch for analytics, set through setAnalyticsEnabled.
 */
package as.leap;

public final class LASAnalytics {

    private static boolean analyticsEnabled = true;

    private LASAnalytics() {
    }

    public static void setAnalyticsEnabled(boolean enabled) {
        analyticsEnabled = enabled;
    }
}

/*
 * Reports device facts: whether the screen counts as a tablet, and the OS release string.
 */
package as.leap.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isTabletDevice(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Screen size classes grow in value, so large and xlarge screens both count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}

/*
 * Looks up the running app's own package through the package manager and reads its version name,
 * passing flags 0 so no extra package data is requested.
 */
package as.leap.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ManifestInfo {

    private ManifestInfo() {
    }

    /**
     * The app's versionName, or null when the package manager does not know the app.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

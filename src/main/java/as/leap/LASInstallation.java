/*
 * Builds the process-wide installation object lazily under the class lock. It reads the
 * installationId from the first store that has one, then writes it back to all of them, so a store
 * that was wiped on its own is refilled. A fresh UUID is made only when every store is empty.
 * clearCurrentInstallation drops the cached object, so the next getCurrentInstallation reads the
 * stores again.
 */
package as.leap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import as.leap.utils.FileHandles;
import as.leap.utils.FileUtils;
import as.leap.utils.LASUtils;

/**
 * This device's installation. Its installationId is kept in three places, internal
 * dir/"currentInstallation", the preferences and the SD card, and restored from whichever is left.
 */
public class LASInstallation extends LASObject {

    private static LASInstallation currentInstallation;

    public static synchronized LASInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            FileHandles.FileHandle file = installationFile();
            SharedPreferences preferences = LASConfig.getApplicationContext()
                    .getSharedPreferences(LASConfig.getPreferencesName(), Context.MODE_PRIVATE);
            // Null when no SD card is mounted; the SD card is then neither read nor written.
            FileHandles.FileHandle sdcardFile = FileUtils.getSDCardDir() == null ? null : FileHandles.sdcard(getSdcardPath());

            String installationId = file.readString();
            // TextUtils.isEmpty treats null and the empty string alike, so a missing value and an
            // empty file both fall through to the next store.
            if (TextUtils.isEmpty(installationId)) {
                installationId = preferences.getString("installationId", null);
            }
            if (TextUtils.isEmpty(installationId) && sdcardFile != null) {
                installationId = sdcardFile.readString();
            }
            if (TextUtils.isEmpty(installationId)) {
                installationId = LASUtils.getUUID();
            }

            // Example: the internal file is empty and the preferences hold abc; abc is then
            // written to the file and the SD card, and the preferences get it again.
            file.writeString(installationId);
            preferences.edit().putString("installationId", installationId).commit();
            if (sdcardFile != null) {
                sdcardFile.writeString(installationId);
            }
            currentInstallation = new LASInstallation();
            currentInstallation.setInstallationId(installationId);
        }
        return currentInstallation;
    }

    static synchronized void clearCurrentInstallation() {
        currentInstallation = null;
    }

    public static String getAppUserId() {
        return getCurrentInstallation().getInstallationId();
    }

    static String getSdcardPath() {
        return ".las_" + LASConfig.getApplicationContext().getPackageName() + "/installationId";
    }

    private static FileHandles.FileHandle installationFile() {
        return FileHandles.absolute(LASConfig.getInternalDir(), "currentInstallation");
    }

    public String getInstallationId() {
        return (String) get("installationId");
    }

    void setInstallationId(String installationId) {
        put("installationId", installationId);
    }

    boolean installationIdMatchesDisk() {
        // Compares the in-memory id with the internal file only; the preferences and the SD card
        // are not consulted.
        return getInstallationId().equals(installationFile().readString());
    }
}

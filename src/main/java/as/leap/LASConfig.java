/*
 * Holds the SDK's global settings as static state: server addresses, app credentials, the
 * application context and the single EventManager. initialize must run first, because the
 * directory and path helpers depend on the stored context, directly or through FileHandles. The
 * directory getters create their folder on every call and return it, so callers can write into it
 * at once.
 */
package as.leap;

import android.content.Context;

import as.leap.utils.FileHandles;

/**
 * Where the SDK's servers are, which app it works for, and where it keeps its local data.
 */
public final class LASConfig {

    public static String restServerUrl = "https://api.vendor.example/2.0";
    public static String analyticsServerUrl = "https://api.vendor.example/2.0/analytics/at";
    public static String fileServerUrl = "https://cs.vendor.example/2.0";
    public static String sdkVersion = "2.0";

    private static Context applicationContext;
    private static String appId;
    private static String clientKey;

    /**
     * One manager for the process; listeners such as MarketingEvent register on it, and
     * notifyEvent reaches them all.
     */
    private static final EventManager eventManager = new EventManager();

    private LASConfig() {
    }

    public static void initialize(Context context, String appId, String clientKey) {
        setContext(context);
        LASConfig.appId = appId;
        LASConfig.clientKey = clientKey;
    }

    static void setContext(Context context) {
        // Stores the application context rather than the one passed in, so an Activity given to
        // initialize is not held by this static field.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getClientKey() {
        return clientKey;
    }

    public static FileHandles.FileHandle getInternalDir() {
        return createdDir(FileHandles.files("las"));
    }

    public static FileHandles.FileHandle getDataDir(String name) {
        return createdDir(FileHandles.absolute(getInternalDir(), name));
    }

    public static FileHandles.FileHandle getCacheDir(String name) {
        return createdDir(FileHandles.cache("las/" + name));
    }

    /**
     * Runs mkDirs on every call, not only the first time.
     */
    private static FileHandles.FileHandle createdDir(FileHandles.FileHandle dir) {
        dir.mkDirs();
        return dir;
    }

    static FileHandles.FileHandle getAppIdFile() {
        return FileHandles.absolute(getInternalDir(), "applicationId");
    }

    static FileHandles.FileHandle getAppIdBackupFile() {
        return FileHandles.sdcard(getSdcardAppIdPath());
    }

    static String getSdcardAppIdPath() {
        // For package com.example.app this gives .las_com.example.app/applicationId, relative to
        // the SD card root.
        return ".las_" + applicationContext.getPackageName() + "/applicationId";
    }

    static String getPreferencesName() {
        return "as.leap.las";
    }

    /**
     * Removes everything the SDK stored: the internal las folder, the cache las folder and the
     * preferences; commit writes the cleared preferences synchronously.
     */
    static void clearLocalData() {
        getInternalDir().deleteDirectory();
        FileHandles.cache("las").deleteDirectory();
        applicationContext.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static EventManager getEventManager() {
        return eventManager;
    }
}

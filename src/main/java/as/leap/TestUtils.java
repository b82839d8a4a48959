/*
 * Static switches and shortcuts for tests. They point the SDK at other servers, turn on test or
 * debug behaviour, reach internal managers and clear stored user, installation and marketing
 * state. Most of them write directly to LASConfig fields or other static state, so their effects
 * last for the whole process until they are changed again.
 */
package as.leap;

import android.content.Context;
import android.text.TextUtils;

import as.leap.callback.GetCallback;
import as.leap.callback.SaveCallback;
import as.leap.external.social.common.AuthType;
import as.leap.utils.FileHandles;
import as.leap.utils.PreferencesUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import unnamed.CacheStore;
import unnamed.ObjectEncoder;
import unnamed.RestRequest;

/**
 * @hide
 */
public final class TestUtils {

    /**
     * Read by addAuthHeaders and isTest. It is set by both init overloads that take a context, and
     * by dummyInit.
     */
    private static boolean testMode;

    private TestUtils() {

    }

    private static boolean marketingEnabled = false;

    public static void setIsMarketingEnabled(boolean enable) {
        marketingEnabled = enable;
    }

    public static boolean isMarketingEnabled() {
        return marketingEnabled;
    }

    // use this method to mark that we are in test mode
    static void markTestMode() {
        // Also sets the flag on RestRequest, which only initialize does. The init overload that
        // takes a testMode flag does not.
        RestRequest.inTestMode = true;
    }

    public static void testContext(Context context) {
        LASConfig.setContext(context);
    }

    public static void linkUser(LASUser user, AuthType snsType, JSONObject authData,
            SaveCallback callback) {
        LASUserManager.linkUser(user, snsType, authData, callback);
    }

    public static void useDevEnv() {
        // Replaces all three server URLs; useCube below leaves the file server URL unchanged.
        LASConfig.restServerUrl = "http://apidev.vendor.example/2.0";
        LASConfig.analyticsServerUrl = "http://apidev.vendor.example/2.0/analytics/at";
        LASConfig.fileServerUrl = "http://csdev.vendor.example/2.0";
    }

    public static void useCube() {
        LASConfig.restServerUrl = "https://api.platform.example/2.0";
        LASConfig.analyticsServerUrl = "https://api.platform.example/2.0/analytics/at";
    }

    public static void useUatEnv() {
        LASConfig.restServerUrl = "http://apiuat.vendor.example/2.0";
        LASConfig.analyticsServerUrl = "http://apiuat.vendor.example/2.0/analytics/at";
        LASConfig.fileServerUrl = "http://csuat.vendor.example/2.0";
    }

    public static void useHttp() {
        // Only the first "https" in each URL becomes "http", which changes the scheme; a URL
        // already using http stays as it is.
        LASConfig.restServerUrl = LASConfig.restServerUrl.replaceFirst("https", "http");
        LASConfig.analyticsServerUrl = LASConfig.analyticsServerUrl.replaceFirst("https", "http");
        LASConfig.fileServerUrl = LASConfig.fileServerUrl.replaceFirst("https", "http");
    }

    public static void useRestServer(String server) {
        LASConfig.restServerUrl = server;
    }

    public static void useAnalyticsServer(String analyticsServer) {
        LASConfig.analyticsServerUrl = analyticsServer;
    }

    public static void useFileServer(String fileServer) {
        LASConfig.fileServerUrl = fileServer;
    }

    /**
     * Sets testMode from the argument and turns on debug logging, but does not set RestRequest's
     * test flag.
     */
    public static void init(Context context, String appId, String clientKey, boolean testMode) {
        TestUtils.testMode = testMode;
        LASConfig.initialize(context, appId, clientKey);
        debug();
    }

    public static void initialize(Context context, String appId, String clientKey) {
        testMode = true;
        LASConfig.initialize(context, appId, clientKey);
        markTestMode();
        debug();
    }

    /**
     * Uses the placeholder values "1" for the app id and client key. It does not turn on debug
     * logging or RestRequest's test flag.
     */
    public static void dummyInit(Context context) {
        testMode = true;
        LASConfig.initialize(context, "1", "1");
    }


    public static void disableAnalytics() {
        LASAnalytics.setAnalyticsEnabled(false);
    }


    public static void enableAnalytics() {
        LASAnalytics.setAnalyticsEnabled(true);
    }


    public static void debug() {
        LASLog.debugMode = true;
    }

    private static String masterKey;
    private static String sessionToken;

    public static void setMasterKey(String masterKey, String sessionToken) {
        TestUtils.masterKey = masterKey;
        TestUtils.sessionToken = sessionToken;
    }

    private static boolean masterKeyEnabled;

    public static void enableMasterKey() {
        masterKeyEnabled = true;
    }

    public static void disableMasterKey() {
        masterKeyEnabled = false;
    }

    private static boolean dummyRequestEnabled;

    public static void useDummyRequest() {
        dummyRequestEnabled = true;
    }

    public static void disableDummyRequest() {
        dummyRequestEnabled = false;
    }

    public static boolean isDummyRequestEnabled() {
        return dummyRequestEnabled;
    }

    /**
     * Adds the master key and session token headers when in test mode
     * and the master key is enabled.
     * @param headers headers to add auth headers to
     */
    public static void addAuthHeaders(Map<String, String> headers) {
        // Both testMode and masterKeyEnabled must be true; setMasterKey alone adds nothing.
        if (!testMode || !masterKeyEnabled) {
            return;
        }

        // An empty or null key or token is left out, so either header can be sent without the
        // other.
        if (!TextUtils.isEmpty(masterKey)) {
            headers.put("X-LAS-MasterKey", masterKey);
        }

        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put("X-LAS-Session-Token", sessionToken);
        }
    }

    public static void clearCurrentUserFromMemory(){
        LASUser.clearCurrentUser();
    }

    public static void clearCurrentInstallationFromMemory(){
        LASInstallation.clearCurrentInstallation();
    }

    public static void clearCurrentPassportFromMemory(){
        LASPassport.clearCurrentPassport();
    }

    /**
     * returns the cache directory with the given name
     *
     */
    public static File getLASCacheDir(String name){
       return LASConfig.getCacheDir(name).getFile();
    }

    public static void saveUserToDisk(LASUser user){
        user.saveToDisk();
    }

    public static void logOutPassport() {
        LASPassport.logOut();
    }

    public static CacheStore getTestCacheStore(File cacheStoreFile){
        if(!cacheStoreFile.exists()){
            cacheStoreFile.mkdirs();
        }
        // The folder is created first if it is missing. The store gets the 2 << 20 limit and 5 as
        // its second limit.
        return new CacheStore(FileHandles.absolute(cacheStoreFile), (2<<20), 5);
    }

    public static JSONObject toJsonObjectForSaving(LASObject obj){
        return obj.toJSONObject(ObjectEncoder.getInstance());
    }

    /**
     * Clears the current installation in three places: memory, the internal "currentInstallation"
     * file and the stored installationId preference.
     */
    public static void clearInstallationFromDataAndMemory() {
        clearCurrentInstallationFromMemory();
        FileHandles.absolute(LASConfig.getInternalDir(),"currentInstallation").delete();

        PreferencesUtils.remove(LASConfig.getApplicationContext(), LASConfig.getPreferencesName(), "installationId");
    }

    public static void clearInstallationFromSDCard(){
        FileHandles.sdcard(LASInstallation.getSdcardPath()).delete();
    }

    public static void clearAllLocalData(){
        clearCurrentInstallationFromMemory();

        LASConfig.clearLocalData();
    }

    /**
     * Clears all local data first and then writes the app id to both the main and backup files, so
     * the clearing step does not wipe them.
     */
    public static void init(){
        clearAllLocalData();
        LASConfig.getAppIdFile().writeString(LASConfig.getAppId());
        LASConfig.getAppIdBackupFile().writeString(LASConfig.getAppId());
    }

    public static boolean isInstallationIdMatchesDisk(LASInstallation installation){
        return installation.installationIdMatchesDisk();
    }

    public static void findByInstallationId(LASInstallation installation, final GetCallback<LASInstallation> getCallback){
        LASInstallationManager.findByInstallationId(installation, getCallback);
    }

    public static void setSDKVersion(String sdkVersion){
        LASConfig.sdkVersion = sdkVersion;
    }

    public static String getFileAppId() {
        // Reads the internal "applicationId" file that init() writes.
        return FileHandles.absolute(LASConfig.getInternalDir(),"applicationId").readString();
    }

    public static String getFileHdnAppId() {
        return FileHandles.sdcard(LASConfig.getSdcardAppIdPath()).readString();
    }

    public static boolean isDebug() {
        return LASLog.debugMode;
    }

    public static boolean isTest(){
        return testMode;
    }

    public static final String BUILD_VERSION = "15061802";
    
    public static void displayMarketingMessage(MarketingMessage message) {
        LASMarketing.displayMessage(message);
    }

    public static void clearMarketingHistory() {
        LASMarketing.clearHistory();
    }

    public static String getTestCampaignId() {
        return LASMarketing.getCurrentCampaignId();
    }

}

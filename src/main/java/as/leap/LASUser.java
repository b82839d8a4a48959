/*
 * Keeps the current user in a static field and saves a user's JSON to internal dir/currentUser.
 */
package as.leap;

import as.leap.utils.FileHandles;

import org.json.JSONObject;

import unnamed.ObjectEncoder;

public class LASUser extends LASObject {

    private static LASUser currentUser;

    public static LASUser getCurrentUser() {
        return currentUser;
    }

    static void setCurrentUser(LASUser user) {
        currentUser = user;
    }

    static void clearCurrentUser() {
        currentUser = null;
    }

    /**
     * The user's links with the networks, keyed by AuthType's lower-case name.
     */
    public JSONObject getAuthData() {
        JSONObject authData = (JSONObject) get("authData");
        // The empty object returned when nothing is stored is not put back, so changes made to it
        // are not kept on the user.
        return authData == null ? new JSONObject() : authData;
    }

    static FileHandles.FileHandle currentUserFile() {
        return FileHandles.absolute(LASConfig.getInternalDir(), "currentUser");
    }

    void saveToDisk() {
        // Writes every field plus objectId, as LASObject.toJSONObject builds them.
        currentUserFile().writeJSONObject(toJSONObject(ObjectEncoder.getInstance()));
    }
}

/*
 * Links a user with a social network. It sends the merged authData to the users endpoint and
 * updates local state only after the server accepts it.
 */
package as.leap;

import as.leap.callback.SaveCallback;
import as.leap.exception.LASException;
import as.leap.exception.LASExceptionHandler;
import as.leap.external.social.common.AuthType;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestSender;
import unnamed.RestRequest;

final class LASUserManager {

    private LASUserManager() {
    }

    /**
     * Links the user with a network: a new user is created on the server, a saved one is updated.
     * On success it becomes the current user and is saved to disk.
     */
    static void linkUser(final LASUser user, AuthType authType, JSONObject authData, final SaveCallback callback) {
        final JSONObject allAuthData;
        JSONObject body = new JSONObject();
        try {
            // Copies authData through its text form, so the user's own object stays unchanged
            // until the server replies; a failed request leaves the user as it was.
            allAuthData = new JSONObject(user.getAuthData().toString());
            // Locale.US keeps the key the same in every locale; FACEBOOK becomes facebook, and an
            // existing entry for that network is replaced.
            allAuthData.put(authType.name().toLowerCase(Locale.US), authData);
            body.put("authData", allAuthData);
        } catch (JSONException e) {
            // Thrown to the caller; the callback is not called.
            throw LASExceptionHandler.encodeJsonError("authData", e);
        }

        // No objectId means the user has never been saved, so it is created with POST; otherwise
        // PUT goes to /users/<objectId>.
        final RestRequest request = user.getObjectId() == null
                ? new RestRequest(Request.Method.POST, LASConfig.restServerUrl + "/users", body.toString())
                : new RestRequest(Request.Method.PUT, LASConfig.restServerUrl + "/users/" + user.getObjectId(),
                        body.toString());
        request.prepare();

        RequestSender.getInstance().send(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    request.parseResponse(response);
                } catch (LASException e) {
                    callback.done(e);
                    return;
                }
                // The objectId is read from the raw response, and only for a newly created user;
                // an existing id is kept.
                if (user.getObjectId() == null) {
                    user.setObjectId(response.optString("objectId"));
                }
                user.put("authData", allAuthData);
                // Runs before callback.done, so the callback already sees the new current user and
                // the file on disk.
                LASUser.setCurrentUser(user);
                user.saveToDisk();
                callback.done(null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.done(LASExceptionHandler.volleyError(volleyError));
            }
        });
    }
}

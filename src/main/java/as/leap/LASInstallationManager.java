/*
 * Finds an installation's server record by querying the installations endpoint with a where filter
 * on installationId, then copies the first match's objectId onto the local object. Encoding
 * failures are thrown to the caller at once. After the request is sent, results and errors reach
 * the caller only through the callback.
 */
package as.leap;

import as.leap.callback.GetCallback;
import as.leap.exception.LASException;
import as.leap.exception.LASExceptionHandler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestSender;
import unnamed.RestRequest;

final class LASInstallationManager {

    private LASInstallationManager() {
    }

    /**
     * Looks the installation up on the server by its installationId and gives it its objectId.
     */
    static void findByInstallationId(final LASInstallation installation, final GetCallback<LASInstallation> callback) {
        String where;
        // The filter is the JSON {"installationId":id}, URL-encoded; for id abc the query becomes
        // where=%7B%22installationId%22%3A%22abc%22%7D.
        try {
            where = URLEncoder.encode(new JSONObject().put("installationId", installation.getInstallationId()).toString(),
                    "UTF-8");
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("installationId", e);
        } catch (UnsupportedEncodingException e) {
            throw new LASException(e);
        }

        final RestRequest request = new RestRequest(Request.Method.GET,
                LASConfig.restServerUrl + "/installations?where=" + where, null);
        request.prepare();

        RequestSender.getInstance().send(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray results = request.parseResponse(response).optJSONArray("results");
                    // A missing results array and an empty one both report OBJECT_NOT_FOUND
                    // through the callback, with a null object.
                    if (results == null || results.length() == 0) {
                        callback.done(null, LASExceptionHandler.notFound("no installation " + installation.getInstallationId()));
                        return;
                    }
                    // Only the first result is used; if it has no objectId, optString sets the
                    // empty string.
                    installation.setObjectId(results.optJSONObject(0).optString("objectId"));
                    callback.done(installation, null);
                } catch (LASException e) {
                    callback.done(null, e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.done(null, LASExceptionHandler.volleyError(volleyError));
            }
        });
    }
}

/*
 * Gathers the factory methods that build LASException for JSON encoding errors, server error
 * bodies, timeouts, missing objects and network failures.
 */
package as.leap.exception;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns what went wrong into a LASException. The server tells its errors as
 * {"errorCode":n,"errorMessage":"..."}.
 */
public final class LASExceptionHandler {

    private LASExceptionHandler() {
    }

    public static LASException encodeJsonError(String key, JSONException e) {
        return new LASException(LASException.INVALID_JSON, "could not encode the value of " + key, e);
    }

    public static LASException apiError(String body) {
        try {
            JSONObject error = new JSONObject(body);
            // Example: {"errorCode":101,"errorMessage":"gone"} gives code 101 and message gone;
            // without errorCode the code is OTHER_CAUSE, and without errorMessage the whole body
            // becomes the message.
            return new LASException(error.optInt("errorCode", LASException.OTHER_CAUSE),
                    error.optString("errorMessage", body));
        } catch (JSONException e) {
            // A body that is not a JSON object becomes INVALID_JSON, with the raw body as the
            // message.
            return new LASException(LASException.INVALID_JSON, body, e);
        }
    }

    public static LASException timeoutError() {
        return new LASException(LASException.TIMEOUT, "the request timed out");
    }

    public static LASException notFound(String message) {
        return new LASException(LASException.OBJECT_NOT_FOUND, message);
    }

    public static LASException volleyError(VolleyError error) {
        // No reply, or a reply without data, is wrapped with OTHER_CAUSE and has no HTTP status.
        if (error.networkResponse == null || error.networkResponse.data == null) {
            return new LASException(error);
        }
        // Decodes the body with the platform default charset, then keeps the HTTP status on the
        // result.
        LASException e = apiError(new String(error.networkResponse.data));
        e.setHttpStatusCode(error.networkResponse.statusCode);
        return e;
    }
}

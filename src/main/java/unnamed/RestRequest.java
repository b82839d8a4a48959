/*
 * Holds a request's fixed method, url and body, plus a header map that prepare fills;
 * RequestSender sends it, and parseResponse turns an error reply into an exception.
 */
package unnamed;

import as.leap.LASConfig;
import as.leap.TestUtils;
import as.leap.exception.LASException;
import as.leap.exception.LASExceptionHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call to the REST server: a Volley method (Request.Method), its url, its JSON body and the
 * headers that prepare() sets.
 */
public class RestRequest {

    /**
     * Shared by all requests; when it is set, prepare also hands the header map to
     * TestUtils.addAuthHeaders.
     */
    public static boolean inTestMode;

    private final int method;
    private final String url;
    private final String body;
    private final Map<String, String> headers = new HashMap<String, String>();

    public RestRequest(int method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    /**
     * The map is never cleared, so a second call overwrites the same keys and keeps any headers
     * added earlier.
     */
    public void prepare() {
        headers.put("X-LAS-AppId", LASConfig.getAppId());
        headers.put("X-LAS-APIKey", LASConfig.getClientKey());
        headers.put("X-LAS-SDK-Version", LASConfig.sdkVersion);
        if (inTestMode) {
            TestUtils.addAuthHeaders(headers);
        }
    }

    /**
     * Gives the response back, or throws the server's error when it carries one.
     */
    public JSONObject parseResponse(JSONObject response) throws LASException {
        // Any reply with an errorCode key counts as an error, whatever its value, and the whole
        // reply text goes into the exception.
        if (response.has("errorCode")) {
            throw LASExceptionHandler.apiError(response.toString());
        }
        return response;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}

/*
 * Builds one Volley request queue on first use from the configured application context, and turns
 * each RestRequest into a JsonObjectRequest on that queue.
 */
package unnamed;

import as.leap.LASConfig;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends RestRequests through one Volley queue; the answers reach the listeners on the main thread.
 */
public class RequestSender {

    private static RequestSender instance;

    private final RequestQueue queue;

    private RequestSender() {
        queue = Volley.newRequestQueue(LASConfig.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls still create only one queue.
     */
    public static synchronized RequestSender getInstance() {
        if (instance == null) {
            instance = new RequestSender();
        }
        return instance;
    }

    public void send(final RestRequest request, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(request.getMethod(), request.getUrl(),
                request.getBody(), listener, errorListener) {
            // Reads the RestRequest's map when Volley asks for headers, so the key headers go out
            // only if prepare ran before send.
            @Override
            public Map<String, String> getHeaders() {
                return request.getHeaders();
            }
        };
        // Volley's response cache is bypassed, so every send reaches the server.
        jsonRequest.setShouldCache(false);
        queue.add(jsonRequest);
    }
}

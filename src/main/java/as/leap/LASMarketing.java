/*
 * Coordinates campaigns between the server, the handler and the event-history file. The first
 * getHandler call creates the handler and starts one asynchronous fetch of the campaign list.
 * Until that fetch finishes getCampaignList returns an empty list, and a failed fetch leaves the
 * list as it was. displayMessage and getCurrentCampaignId go through getHandler, so they also
 * start the fetch if nothing has yet. History reads and writes share the class lock, so one
 * read-modify-write is never interleaved with another.
 */
package as.leap;

import android.os.Looper;

import as.leap.exception.LASException;
import as.leap.internal.marketing.Campaign;
import as.leap.internal.marketing.EventEntity;
import as.leap.utils.FileHandles;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestSender;
import unnamed.RestRequest;

/**
 * In-app marketing: the campaign list, the handler that shows them, and which campaign each event
 * was answered with (kept in a file under the data dir).
 */
public final class LASMarketing {

    private static final String logTag = LASMarketing.class.getName();

    private static MarketingHandler handler;
    /**
     * Volatile and replaced whole rather than edited, so a reader sees either the old list or the
     * complete new one.
     */
    private static volatile List<Campaign> campaigns = new ArrayList<Campaign>();

    private LASMarketing() {
    }

    /**
     * The handler on the main looper; making it starts loading the campaigns. An app gives it its
     * FragmentManager and queues its events as what=1001 with the event's name.
     */
    public static synchronized MarketingHandler getHandler() {
        if (handler == null) {
            handler = new MarketingHandler(Looper.getMainLooper());
            loadCampaigns();
        }
        return handler;
    }

    private static void loadCampaigns() {
        final RestRequest request = new RestRequest(Request.Method.GET, LASConfig.restServerUrl + "/campaigns", null);
        request.prepare();
        RequestSender.getInstance().send(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray results;
                try {
                    results = request.parseResponse(response).optJSONArray("results");
                } catch (LASException e) {
                    LASLog.internal.error(logTag, e.getMessage());
                    return;
                }
                List<Campaign> loaded = new ArrayList<Campaign>();
                // A null results array yields an empty list, which still replaces the current
                // campaigns.
                for (int i = 0; results != null && i < results.length(); i++) {
                    loaded.add(new Campaign(results.optJSONObject(i)));
                }
                campaigns = loaded;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LASLog.internal.error(logTag, volleyError.toString());
            }
        });
    }

    static List<Campaign> getCampaignList() {
        return campaigns;
    }

    private static FileHandles.FileHandle historyFile() {
        return FileHandles.absolute(LASConfig.getDataDir("marketing"), "eventHistory");
    }

    static synchronized EventEntity getEventEntity(String event) {
        JSONObject history = historyFile().readJSONObject();
        // Null when readJSONObject gives no object or the event has no entry.
        if (history == null || !history.has(event)) {
            return null;
        }
        EventEntity entity = new EventEntity();
        entity.setEventId(event);
        entity.setCampaignId(history.optString(event));
        return entity;
    }

    static synchronized void saveEventEntity(EventEntity entity) {
        FileHandles.FileHandle file = historyFile();
        JSONObject history = file.readJSONObject();
        try {
            // The file is one JSON object mapping event name to campaign id; {"open":"c1"} plus
            // the pair (buy, c2) becomes {"open":"c1","buy":"c2"}, and saving open again replaces
            // c1.
            file.writeJSONObject((history == null ? new JSONObject() : history)
                    .put(entity.getEventId(), entity.getCampaignId()));
        } catch (JSONException e) {
            LASLog.internal.logException(logTag, e);
        }
    }

    static void displayMessage(MarketingMessage message) {
        getHandler().prepareCreative(message);
    }

    /**
     * Takes the same lock as the history reads and writes, so it never runs in the middle of a
     * save.
     */
    static synchronized void clearHistory() {
        historyFile().delete();
    }

    static String getCurrentCampaignId() {
        return getHandler().getCurrentCampaignId();
    }
}

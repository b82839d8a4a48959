/*
 * Stores each campaign record as a cache entry and uploads the entries in batches whenever
 * EventManager.notifyEvent runs. Loading the class registers one instance as a listener, so
 * uploads happen only after something, such as saveEvent, has loaded it. LASConfig must be
 * initialized by then, because the cache directory is built when the class loads.
 */
package as.leap;

import as.leap.exception.LASException;
import as.leap.exception.LASExceptionHandler;
import as.leap.utils.FileHandles;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CacheStore;
import unnamed.RequestSender;
import unnamed.RestRequest;

/**
 * Keeps the records of shown and dismissed campaigns and uploads them when the EventManager says.
 */
public class MarketingEvent extends EventAdapter {

    private static final CacheStore marketingCache = new CacheStore(LASConfig.getDataDir("MarketingCache"),
            (2 << 20), 500);

    private static final String logTag = MarketingEvent.class.getName();

    static {
        LASConfig.getEventManager().addListener(new MarketingEvent());
    }

    private MarketingEvent() {
    }

    @Override
    public void onEvent(Object o) {
        // The same list is kept for deletion, so files that held no JSON object are removed along
        // with the batch after a reply.
        final List<File> files = marketingCache.loadFiles(50);
        JSONArray records = new JSONArray();
        for (File file : files) {
            JSONObject record = FileHandles.absolute(file).readJSONObject();
            if (record != null) {
                records.put(record);
            }
        }
        // An empty batch sends nothing.
        if (records.length() == 0) {
            return;
        }

        final RestRequest request = new RestRequest(Request.Method.POST,
                LASConfig.analyticsServerUrl + "/campaign", records.toString());
        request.prepare();

        RequestSender.getInstance().send(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    request.parseResponse(jsonObject);
                } catch (LASException e) {
                    LASLog.e(logTag, e.getMessage());
                }
                // Runs after any reply, even one that parseResponse rejects; only a transport
                // error, handled in the ErrorListener, keeps the files for the next notify.
                marketingCache.deleteFiles(files);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LASLog.e(logTag, LASExceptionHandler.volleyError(volleyError).getMessage());
            }
        });
    }

    static void saveEvent(JSONObject data) {
        // Each record is tagged with kind Campaign and version 2.0; its data is the JSON's text.
        ILASCache.Entry entry = ILASCache.Entry.createEntry("Campaign", "2.0");
        entry.mData = data.toString();
        marketingCache.save(entry);
    }
}

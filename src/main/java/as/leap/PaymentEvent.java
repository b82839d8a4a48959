/*
 * Stores payment events as files in a disk cache and uploads them in batches whenever the shared
 * event manager fires. Loading the class creates a single instance and registers it as a listener.
 * Each event fires one upload of the cached files. Files are removed after any server reply, and
 * they are kept when the request fails so a later event can retry them.
 */
package as.leap;

import as.leap.exception.LASException;
import as.leap.exception.LASExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import as.leap.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CacheStore;
import unnamed.PaymentRequest;
import unnamed.RequestSender;
import unnamed.RestRequest;

/**
 * @hide
 */
public class PaymentEvent extends EventAdapter {

    /**
     * 2 << 20 equals 2,097,152. It is passed, with 500, as the cache's limits.
     */
    private static CacheStore paymentCache  = new CacheStore(LASConfig.getDataDir("PaymentCache"),
            (2 << 20), 500);

    private static final String logTag = PaymentEvent.class.getName();


    static {
        // Runs once, when the class is first used, for example through saveEvent. From then on,
        // every notifyEvent on the shared manager triggers onEvent.
        PaymentEvent paymentEvent = new PaymentEvent();
        LASConfig.getEventManager().addListener(paymentEvent);
    }

    private PaymentEvent() {
    }

    /**
     * Returns null if any single file can't be read as JSON, so one bad file causes the whole
     * batch to be skipped.
     */
    private static JSONArray loadJsonArray(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        JSONArray jArray = new JSONArray();
        for (File file : files) {
            LASLog.internal.debug(logTag, "[Load]" + file.getName());
            JSONObject jObj = FileHandles.absolute(file).readJSONObject();
            if (jObj == null) {
                return null;
            }

            jArray.put(jObj);
        }

        return jArray;
    }

    @Override
    public void onEvent(Object o) {

        // Loads files from the cache with a limit of 50, and stops if there are none.
        final List<File> files = paymentCache.loadFiles(50);
        if(files == null || files .isEmpty()){
            return;
        }

        JSONArray jArray = loadJsonArray(files);
        if(jArray == null || jArray.length() == 0){
            return;
        }

        final RestRequest request = new PaymentRequest(jArray);
        request.prepare();

        RequestSender.getInstance().send(request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Files are deleted whether parsing succeeds or throws LASException, so a batch
                // the server has answered is not sent again.
                try {
                    request.parseResponse(jsonObject);
                    LASLog.internal.debug(logTag, "send payment successfully");
                    paymentCache.deleteFiles(files);
                } catch (LASException e) {
                    LASLog.internal.debug(logTag, "fail to send payment");
                    LASLog.e(logTag, e.getMessage());
                    paymentCache.deleteFiles(files);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a transport error the files stay in the cache and are sent again on the next
                // event.
                LASLog.internal.debug(logTag, "fail to send payment");
                LASLog.e(logTag, LASExceptionHandler.volleyError(volleyError).getMessage());
            }
        });

    }

    static void saveEvent(JSONObject data) {
        saveEntry("Payment", data);
    }

    private static File saveEntry(String kind, JSONObject params) {
        ILASCache.Entry entry = buildEntry( kind, params);
        return paymentCache.save(entry);
    }

    private static ILASCache.Entry buildEntry(String kind, JSONObject params) {
        // Each entry is tagged with the kind and "2.0", and its data is the JSON text.
        ILASCache.Entry entry = ILASCache.Entry.createEntry(kind, "2.0");
        entry.mData = params.toString();
        return entry;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static CacheStore getPaymentCache() {
        return paymentCache;
    }

}

/*
 * Holds a server object's id and its fields, and turns them into JSON through an ObjectEncoder.
 */
package as.leap;

import as.leap.exception.LASExceptionHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ObjectEncoder;

/**
 * An object kept on the server: its objectId and its data.
 */
public class LASObject {

    private String objectId;
    /**
     * A LinkedHashMap, so toJSONObject emits the fields in the order they were first put.
     */
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();

    public String getObjectId() {
        return objectId;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    Object get(String key) {
        return data.get(key);
    }

    void put(String key, Object value) {
        data.put(key, value);
    }

    JSONObject toJSONObject(ObjectEncoder encoder) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            try {
                json.put(entry.getKey(), encoder.encode(entry.getValue()));
            } catch (JSONException e) {
                // The error names the key whose value failed to encode.
                throw LASExceptionHandler.encodeJsonError(entry.getKey(), e);
            }
        }
        try {
            // putOpt skips a null objectId, so an unsaved object has no objectId key; a non-null
            // id replaces any objectId field taken from data.
            return json.putOpt("objectId", objectId);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("objectId", e);
        }
    }
}

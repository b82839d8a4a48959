/*
 * Parses one campaign from the server's JSON once, in the constructor. It then answers whether the
 * campaign is active now and whether it listens to a given event.
 */
package as.leap.internal.marketing;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign of the server: shown between startTime and endTime (ms) on one of its events.
 */
public class Campaign {

    private final String objectId;
    private final String title;
    private final String type;
    private final long startTime;
    private final long endTime;
    private final JSONArray events;
    private final Creative creative;

    public Campaign(JSONObject json) {
        objectId = json.optString("objectId");
        title = json.optString("title");
        type = json.optString("type");
        // Missing times read as 0; with endTime 0, isValid is false, since the current time is
        // positive.
        startTime = json.optLong("startTime");
        endTime = json.optLong("endTime");
        events = json.optJSONArray("events");
        creative = new Creative(json.optJSONObject("creative"));
    }

    public boolean isValid() {
        long now = System.currentTimeMillis();
        // Both ends are inclusive: with startTime 1000 and endTime 2000, the campaign is valid at
        // 1000 and at 2000.
        return startTime <= now && now <= endTime;
    }

    public boolean matchesEvent(String event) {
        for (int i = 0; events != null && i < events.length(); i++) {
            // Exact, case-sensitive match; a campaign without an events array matches nothing.
            if (events.optString(i).equals(event)) {
                return true;
            }
        }
        return false;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Creative getTargetCreative() {
        return creative;
    }

    public String getTargetCreativeId() {
        return creative.getObjectId();
    }
}

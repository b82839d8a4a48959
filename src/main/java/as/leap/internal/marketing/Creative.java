/*
 * Reads each field from the wrapped JSON on every call instead of copying the values once.
 */
package as.leap.internal.marketing;

import org.json.JSONObject;

/**
 * What a campaign shows: a zip of html for phones and one for tablets, each with its size, at a
 * position given as an android.view.Gravity value.
 */
public class Creative {

    private final JSONObject json;

    public Creative(JSONObject json) {
        this.json = json;
    }

    public String getObjectId() {
        // Missing keys give the empty string for ids and urls and 0 for numbers, so a creative
        // without phoneWidth reports width 0.
        return json.optString("objectId");
    }

    public int getPosition() {
        return json.optInt("position");
    }

    public String getPhoneUrl() {
        return json.optString("phoneUrl");
    }

    public int getPhoneWidth() {
        return json.optInt("phoneWidth");
    }

    public int getPhoneHeight() {
        return json.optInt("phoneHeight");
    }

    public String getTabletUrl() {
        return json.optString("tabletUrl");
    }

    public int getTabletWidth() {
        return json.optInt("tabletWidth");
    }

    public int getTabletHeight() {
        return json.optInt("tabletHeight");
    }
}

/*
 * One shared encoder that passes every value to org.json's JSONObject.wrap, which does all the
 * conversion; no state is kept between calls.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Encodes an object's values for saving: JSON values stay as they are, collections, maps and
 * arrays become JSON arrays and objects, anything else its string.
 */
public class ObjectEncoder {

    private static final ObjectEncoder instance = new ObjectEncoder();

    public static ObjectEncoder getInstance() {
        return instance;
    }

    public Object encode(Object value) {
        return JSONObject.wrap(value);
    }
}

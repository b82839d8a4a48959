/*
 * Gives a new random UUID in its standard 36-character text form.
 */
package as.leap.utils;

import java.util.UUID;

public final class LASUtils {

    private LASUtils() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}

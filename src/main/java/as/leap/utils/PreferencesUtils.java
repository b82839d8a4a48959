/*
 * Deletes one key from the named private preferences file and writes the change synchronously
 * through commit before returning.
 */
package as.leap.utils;

import android.content.Context;

public final class PreferencesUtils {

    private PreferencesUtils() {
    }

    public static void remove(Context context, String name, String key) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).commit();
    }
}

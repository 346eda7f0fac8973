package GlobalFunctions;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps values shared between screens in SharedPreferences of its own.
 */
public class ShareData {
    private final SharedPreferences prefs;

    public ShareData(Context context) {
        prefs = context.getSharedPreferences("ShareData", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}

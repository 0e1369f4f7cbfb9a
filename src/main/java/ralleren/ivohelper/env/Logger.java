package ralleren.ivohelper.env;

import android.util.Log;

/**
 * Writes debug lines to the log under one tag for the app.
 */
public final class Logger {
    private static final String TAG = "ivohelper";

    public void d(final String message) {
        Log.d(TAG, message);
    }
}

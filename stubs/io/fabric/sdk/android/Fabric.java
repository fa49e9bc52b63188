// Stand-in for the crash-reporting SDK's setup class: it sends nothing anywhere; its logger writes
// to the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final Logger LOGGER = new Logger();

    public static void with(Context context, Object... kits) {
        LOGGER.d("Fabric", "Crash reporting stand-in set up for " + context.getPackageName());
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static class Logger {
        public void d(String tag, String message) {
            Log.d(tag, message);
        }
    }
}

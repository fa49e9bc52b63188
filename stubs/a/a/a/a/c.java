// Stand-in for the crash-reporting SDK's setup class (obfuscated name kept): it sends nothing
// anywhere; its logger writes to the Android log.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {
    private static final Logger LOGGER = new Logger();

    public static void a(Context context, Object... kits) {
        LOGGER.a("Fabric", "Crash reporting stand-in set up for " + context.getPackageName());
    }

    public static Logger h() {
        return LOGGER;
    }

    public static class Logger {
        public void a(String tag, String message) {
            Log.d(tag, message);
        }
    }
}

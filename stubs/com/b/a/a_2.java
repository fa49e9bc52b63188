// Stand-in for the crash-reporting kit (obfuscated name kept): lines and exceptions go to the
// Android log only.
package com.b.a;

import android.util.Log;

public class a_2 {
    public static void a(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void a(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}

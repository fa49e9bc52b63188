// Stand-in for the remote logging SDK: writes to the Android log instead of a server.
package com.remote.log;

import android.util.Log;

public class RemoteLog {
    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}

// Stand-in for android.support.multidex.MultiDex: on a JVM every class is on one class path, so
// there is no secondary dex to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}

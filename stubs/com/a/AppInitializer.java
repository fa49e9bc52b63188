// Stand-in for the start-up SDK's initializer: it has nothing to set up.
package com.a;

import android.app.Activity;

public class AppInitializer {
    public static void initialize(Activity activity) {
    }
}

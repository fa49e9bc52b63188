// Stand-in for the start-up SDK's periodic actions (prompts shown now and then): it shows none.
package com.a;

import android.app.Activity;

public class PeriodicActions {
    public static void start(Activity activity) {
    }

    public static void attach(Activity activity) {
    }
}

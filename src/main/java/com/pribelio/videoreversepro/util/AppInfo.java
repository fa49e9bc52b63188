package com.pribelio.videoreversepro.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {
    /**
     * "_" and the app's version code, so that a setting keyed with it is read again by each new
     * version.
     */
    public static String getPrefKeySuffix(Context context) {
        try {
            return "_" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return "_0";
        }
    }
}

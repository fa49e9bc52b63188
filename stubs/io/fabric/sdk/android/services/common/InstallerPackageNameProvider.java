// Stand-in for the crash-reporting SDK's installer lookup.
package io.fabric.sdk.android.services.common;

import android.content.Context;

public class InstallerPackageNameProvider {
    /** The package name of the installer of this app, or "" when none is recorded. */
    public String getInstallerPackageName(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }
}

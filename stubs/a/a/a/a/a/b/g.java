// Stand-in for the crash-reporting SDK's installer lookup (obfuscated name kept).
package a.a.a.a.a.b;

import android.content.Context;

public class g {
    /** The package name of the installer of this app, or "" when none is recorded. */
    public String a(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }
}

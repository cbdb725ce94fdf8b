/*
 * Wraps calls that exist only from API 33 on, each a stateless one-line static pass-through:
 * building package-info flags, looking a package up with them, and hiding the app's screenshot in
 * recents.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** API 33 calls, kept apart so older devices never load them. */
public final class Api33 {
    private Api33() {
    }

    public static PackageManager.PackageInfoFlags defaultPackageInfoFlags() {
        // Zero requests no optional PackageInfo fields, like the older getPackageInfo(name, 0).
        return PackageManager.PackageInfoFlags.of(0);
    }

    /** Throws {@link PackageManager.NameNotFoundException} for an absent package. */
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName,
            PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }

    /** Screen-security step at start: recents show no screenshot of the app. */
    public static void disableRecentsScreenshot(Activity activity) {
        activity.setRecentsScreenshotEnabled(false);
    }
}

package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** API 33 calls, kept apart so older devices never load them. */
public final class b7 {
    private b7() {
    }

    public static PackageManager.PackageInfoFlags a() {
        return PackageManager.PackageInfoFlags.of(0);
    }

    /** Throws {@link PackageManager.NameNotFoundException} for an absent package. */
    public static PackageInfo i(PackageManager packageManager, String packageName,
            PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }

    /** Screen-security step at start: recents show no screenshot of the app. */
    public static void q(Activity activity) {
        activity.setRecentsScreenshotEnabled(false);
    }
}

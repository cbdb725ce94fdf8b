package com.example.lhalipo_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;

import device.keystore.AndroidKeyStoreProvider;

import io.flutter.plugin.common.MethodCall;

import java.security.Permission;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.example.lhalipo_mobile");

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        // Robolectric resets ShadowBuild between tests, so this baseline is set again each time,
        // even after a test switches to x86.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static SharedPreferences prefs() {
        // The file MainActivity stores into; tests read raw keys such as sec_token and cache_lang
        // to see what was written.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("lhalipo_native_store_v4", Context.MODE_PRIVATE);
    }

    @Test
    public void startSecuresTheWindowExceptOnX86() {
        MainActivity activity = launch(LAUNCHER).get();
        // FLAG_SECURE is one bit of the window flags, so it is masked rather than compared whole.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(Boolean.TRUE, new DartSide(activity).call("enableScreenshotBlock"));

        // With x86_64 among the ABIs, even beside arm64-v8a, a new activity leaves the window
        // unsecured and reports flagSecureActive false.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "arm64-v8a"});
        MainActivity onX86 = launch(LAUNCHER).get();
        assertEquals(0, onX86.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        Map<?, ?> report = (Map<?, ?>) new DartSide(onX86).call("checkDeviceSecurity");
        assertEquals(false, report.get("flagSecureActive"));
    }

    @Test
    public void securityReportListsReasonsInCheckOrderAndIsKeptPerInstance() {
        Map<?, ?> clean = (Map<?, ?>) new DartSide(launch(LAUNCHER).get()).call("checkDeviceSecurity");
        // The key order is part of the contract, so the report must be an insertion-ordered map.
        assertEquals(Arrays.asList("isRooted", "reasons", "flagSecureActive"), Arrays.asList(clean.keySet().toArray()));
        assertEquals(false, clean.get("isRooted"));
        assertEquals(Collections.emptyList(), clean.get("reasons"));
        assertEquals(true, clean.get("flagSecureActive"));

        // Two root signals are set up here in one order, test-keys in the build tags and then a
        // root manager package, yet reasons come back in check order, package first.
        ShadowBuild.setTags("release-keys,test-keys");
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(magisk);
        DartSide dart = new DartSide(launch(LAUNCHER).get());
        Map<?, ?> rooted = (Map<?, ?>) dart.call("checkDeviceSecurity");
        assertEquals(true, rooted.get("isRooted"));
        assertEquals(Arrays.asList("ROOT_MANAGER_PACKAGE_INSTALLED", "ROM_TEST_KEYS_DETECTED"), rooted.get("reasons"));

        ShadowBuild.setTags("release-keys");
        // Dropping test-keys changes nothing, so the report is computed once per activity and
        // repeated; the new activity above did check again.
        assertEquals(rooted, dart.call("checkDeviceSecurity"));
    }

    @Test
    public void terminateAppFinishesAndExits() {
        MainActivity activity = launch(LAUNCHER).get();
        // An array so the anonymous SecurityManager can write to it; -1 remaining means exit was
        // never called.
        int[] exitStatus = {-1};
        // checkExit runs before the JVM halts and throwing there stops the exit, so the test
        // survives System.exit and records its status; checkPermission is emptied so all other
        // checks pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit caught by the test");
            }
        });
        try {
            // If exit is reached, the SecurityException from checkExit comes back out of this call
            // and is caught below.
            new DartSide(activity).call("terminateApp");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void secureStorageEncryptsUnderSecPrefix() {
        DartSide dart = new DartSide(launch(LAUNCHER).get());
        assertEquals(true, dart.call("secureSet", "key", "token", "value", "abc"));
        assertEquals(true, dart.call("secureSet", "key", "name", "value", "Çağrı ğüşiö"));
        assertEquals("abc", dart.call("secureGet", "key", "token"));
        assertEquals("Çağrı ğüşiö", dart.call("secureGet", "key", "name"));

        String stored = prefs().getString("sec_token", null);
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]{28}"));
        assertFalse(stored.contains("abc"));

        // Flipping the first character of the second part between A and B keeps valid Base64 but
        // alters the stored bytes, so secureGet must answer null for the tampered entry; commit
        // writes at once so the next read sees it.
        String[] parts = stored.split(":");
        String changed = (parts[1].charAt(0) == 'A' ? "B" : "A") + parts[1].substring(1);
        prefs().edit().putString("sec_token", parts[0] + ":" + changed).commit();
        assertNull(dart.call("secureGet", "key", "token"));

        assertEquals(true, dart.call("secureRemove", "key", "name"));
        assertNull(dart.call("secureGet", "key", "name"));
        // A key of one space is refused with false, and an empty key reads as null.
        assertEquals(false, dart.call("secureSet", "key", " ", "value", "x"));
        assertNull(dart.call("secureGet", "key", ""));
    }

    @Test
    public void cacheIsPlainAndApartFromSecureEntries() {
        DartSide dart = new DartSide(launch(LAUNCHER).get());
        assertEquals(true, dart.call("cacheSet", "key", "lang", "value", "tr"));
        assertEquals("tr", prefs().getString("cache_lang", null));
        // Removing the secure entry of the same name leaves cache_lang untouched, since secure and
        // cache entries sit under different prefixes.
        dart.call("secureRemove", "key", "lang");
        assertEquals("tr", dart.call("cacheGet", "key", "lang"));
    }

    @Test
    public void externalLinksOpenOnlySafeSchemes() {
        MainActivity activity = launch(LAUNCHER).get();
        DartSide dart = new DartSide(activity);
        // Leading space, no-break space and trailing newline are all stripped before the scheme
        // check; String.trim alone would keep the U+00A0.
        assertEquals(true, dart.call("openExternalUrl", "url", " \u00a0https://lhalipo.example/help \n"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://lhalipo.example/help", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // mailto and tel are allowed too, and the scheme is matched without regard to case, as
        // TEL:123 shows.
        assertEquals(true, dart.call("openExternalUrl", "url", "mailto:help@lhalipo.example"));
        assertEquals(true, dart.call("openExternalUrl", "url", "TEL:123"));
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(false, dart.call("openExternalUrl", "url", "http://lhalipo.example"));
        assertEquals(false, dart.call("openExternalUrl", "url", "lhalipo.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void authDeepLinkIsPushedAndConsumedOnce() {
        // The link is the launch intent here, so the sid s1 is stored at start for Dart to
        // collect.
        ActivityController<MainActivity> controller = launch(link("lhalipo://auth?lh_sid=s1"));
        DartSide dart = new DartSide(controller.get());
        assertEquals("s1", dart.call("consumePendingAuthDeepLink"));
        assertNull(dart.call("consumePendingAuthDeepLink"));

        // Uppercase scheme and host are still accepted when the link arrives on a running
        // activity.
        controller.newIntent(link("LHALIPO://AUTH?lh_sid=s2"));
        List<MethodCall> pushed = dart.pushed();
        assertEquals(2, pushed.size());
        // The s2 link is the second call pushed, named onGoogleAuthDeepLink with only lh_sid as
        // argument, and it also stays pending until consumed.
        assertEquals("onGoogleAuthDeepLink", pushed.get(1).method);
        assertEquals(Collections.singletonMap("lh_sid", "s2"), pushed.get(1).arguments);
        assertEquals("s2", dart.call("consumePendingAuthDeepLink"));
    }

    @Test
    public void otherLinksAreIgnored() {
        // A foreign scheme, a host other than auth, and a sid that is only a space once %20 is
        // decoded are each dropped: nothing pending, nothing pushed.
        ActivityController<MainActivity> controller = launch(link("https://auth?lh_sid=s1"));
        controller.newIntent(link("lhalipo://login?lh_sid=s2"));
        controller.newIntent(link("lhalipo://auth?lh_sid=%20"));
        DartSide dart = new DartSide(controller.get());
        assertNull(dart.call("consumePendingAuthDeepLink"));
        assertTrue(dart.pushed().isEmpty());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals(DartSide.NOT_IMPLEMENTED, new DartSide(launch(LAUNCHER).get()).call("wipeDevice"));
    }

    @Test
    public void manifestRoutesLauncherAndAuthLinksToMainActivity() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Both the launcher intent and an lhalipo auth link must resolve to MainActivity through
        // the manifest.
        for (Intent intent : Arrays.asList(LAUNCHER, link("lhalipo://auth?lh_sid=s1"))) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        }
        ResolveInfo web = pm.resolveActivity(link("https://lhalipo.example"), 0);
        assertTrue(web == null || !MainActivity.class.getName().equals(web.activityInfo.name));
        assertEquals(R.style.LaunchTheme, pm.getActivityInfo(main, 0).theme);
    }
}

/*
 * Runs the device guard end to end as a printed demo rather than a check: it launches MainActivity
 * as the launcher would, delivers an auth link, lists what native code pushed to Dart, then prints
 * each channel method's reply. Nothing is asserted, so it fails only if something throws.
 */
package com.example.lhalipo_mobile;

import android.content.Intent;
import android.net.Uri;

import device.keystore.AndroidKeyStoreProvider;

import io.flutter.plugin.common.MethodCall;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android would and plays the Dart side's part:
 * mvn -q test -Dtest=DeviceGuardExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceGuardExample {
    @Test
    public void run() {
        // addProvider skips a provider whose name is already installed, so repeats in one JVM keep
        // the first.
        Security.addProvider(new AndroidKeyStoreProvider());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.lhalipo_mobile");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Delivered after setup, so it arrives through onNewIntent like a link opened while the
        // app runs.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lhalipo://auth?lh_sid=demo-sid")));
        DartSide dart = new DartSide(controller.get());
        for (MethodCall call : dart.pushed()) {
            System.out.println("pushed to Dart: " + call.method + " " + call.arguments);
        }
        show(dart, "checkDeviceSecurity");
        show(dart, "secureSet", "key", "token", "value", "s3cret");
        show(dart, "secureGet", "key", "token");
        show(dart, "cacheSet", "key", "lang", "value", "tr");
        show(dart, "cacheGet", "key", "lang");
        show(dart, "openExternalUrl", "url", " https://example.org/help ");
        show(dart, "openExternalUrl", "url", "http://example.org");
        // Called twice: as MainActivityTest shows, the second gets null once the sid is taken.
        show(dart, "consumePendingAuthDeepLink");
        show(dart, "consumePendingAuthDeepLink");
    }

    private static void show(DartSide dart, String method, String... keysAndValues) {
        System.out.println(method + " -> " + dart.call(method, keysAndValues));
    }
}

/*
 * The activity hosts the Flutter engine and opens one method channel. Through it, Dart code can
 * run device-integrity checks, store values encrypted with an Android Keystore AES-GCM key or as
 * plain cached strings in shared preferences, open external links, and collect auth deep links.
 * onCreate sets the window's secure flags before the engine starts, unless the primary ABI is x86,
 * and then parses the launch intent. onNewIntent parses each later intent the same way. An
 * accepted link's sid is kept in pendingAuthLhSid and, when the channel exists, is also pushed to
 * Dart. The integrity report is computed on the first request and reused afterwards.
 */
package com.example.lhalipo_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.Api33;
import unnamed.DeviceGuardCallHandler;

public final class MainActivity extends FlutterActivity {

    /**
     * The Dart side must create its MethodChannel with exactly this name, or its calls never reach
     * handleDeviceGuardCall.
     */
    private static final String SECURITY_CHANNEL = "com.lhalipo.security/device_guard";

    /**
     * One preference file holds both Keystore-encrypted entries under a "sec_" prefix and plain
     * entries under a "cache_" prefix, so the same Dart key can exist in both spaces without
     * clashing.
     */
    private static final String PREFS_NAME = "lhalipo_native_store_v4";
   /**
    * The AES key is generated once under this alias and reused. Changing the alias makes every
    * stored "sec_" entry undecryptable, and readEncryptedValue then returns null for it.
    */
   private static final String KEY_ALIAS = "lhalipo_aes256_gcm_master_key";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The tag length used to encrypt must also be used to decrypt, or doFinal fails with a tag
     * error.
     */
    private static final int GCM_TAG_BITS = 128;

    public static final Companion Companion;

    /**
     * A single existing path from this list is enough for checkRootBinaries to report a hit.
     */
    private static final String[] ROOT_BINARY_PATHS = new String[]{
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/su/bin/su",
            "/su/xbin/su",
            "/system/app/Superuser.apk",
            "/magisk/.core/bin/su",
            "/apex/com.android.runtime/bin/su",
            "/system/xbin/daemonsu",
            "/system/etc/init.d/99SuperSUDaemon",
    };

    /**
     * A single installed package from this list is enough for checkRootPackages to report a hit.
     */
    private static final String[] ROOT_PACKAGES = new String[]{
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "me.weishu.kernelsu",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global",
            "com.alephzain.framaroot",
            "de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager",
            "org.lsposed.manager",
            "com.saurik.substrate",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine",
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
    };

    /**
     * Stays null until configureFlutterEngine runs, and while it is null, deep links are only
     * stored in pendingAuthLhSid and not pushed to Dart.
     */
    private MethodChannel securityMethodChannel;
    /**
     * Filled by the first checkDeviceSecurity call and returned unchanged afterwards, so anything
     * that changes later on the device is not seen until a new activity instance is created.
     */
    private Map<String, ? extends Object> cachedSecurityReport;
    /**
     * Holds a single slot, so a newer link overwrites an older one. It is cleared when read
     * through consumePendingAuthDeepLink, so each sid is pulled at most once.
     */
    private String pendingAuthLhSid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // x86 (geleneksel AVD) cihazlarda DEĞİLSEK FLAG_SECURE uygula.
        try {
            // The flag is added before super.onCreate, so the window is already protected when
            // Flutter draws. Errors are swallowed so startup goes on even if this fails. For
            // example, an ABI of "x86_64" contains "x86" and skips both steps, while "arm64-v8a"
            // gets them.
            if (!isX86PcEmulator()) {
                Window window = getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The SDK check keeps this helper from being called below API 33.
                    Api33.disableRecentsScreenshot(this);
                }
            }
        } catch (Throwable ignored) {
        }
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so that a link on the launching intent is not missed.
        handleIncomingAuthIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent instead of the one that started the
        // activity.
        setIntent(intent);
        handleIncomingAuthIntent(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        securityMethodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                SECURITY_CHANNEL
        );
        securityMethodChannel.setMethodCallHandler(new DeviceGuardCallHandler(this));
    }

    /** Method-call handler entry point for the device guard channel. */
    public static void onDeviceGuardCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        handleDeviceGuardCall(activity, call, result);
    }

    /**
     * Each branch answers result exactly once, except terminateApp, which ends the process. A
     * missing string argument is replaced with "" so the helpers never receive null, and a null
     * method name is answered as not implemented.
     */
    private static void handleDeviceGuardCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "checkDeviceSecurity": {
                // The report is computed lazily on the first call, and later calls return the same
                // map object.
                Map<String, ? extends Object> cached = activity.cachedSecurityReport;
                if (cached == null) {
                    cached = activity.evaluateRootAndTamperStatus();
                    activity.cachedSecurityReport = cached;
                }
                result.success(cached);
                break;
            }
            case "enableScreenshotBlock": {
                // Answers true without touching any window flag; the flag is set only in onCreate.
                result.success(Boolean.TRUE);
                break;
            }
            case "terminateApp": {
                try {
                    // finishAndRemoveTask also drops the task from recents, and plain finish is
                    // the fallback if it throws. System.exit then kills the process, so the
                    // channel never gets a reply.
                    activity.finishAndRemoveTask();
                } catch (Throwable ignored) {
                    activity.finish();
                }
                System.exit(0);
                break;
            }
            case "secureSet": {
                String key = call.argument("key");
                String value = call.argument("value");
                if (key == null) {
                    key = "";
                }
                if (value == null) {
                    value = "";
                }
                // An empty key fails the isBlank check inside saveEncryptedValue, so Dart receives
                // false.
                boolean ok = activity.saveEncryptedValue(key, value);
                result.success(ok);
                break;
            }
            case "secureGet": {
                String key = call.argument("key");
                if (key == null) {
                    key = "";
                }
                // Returns null for a blank key, a missing entry, a malformed entry, or a failed
                // decryption, and Dart cannot tell these cases apart.
                String value = activity.readEncryptedValue(key);
                result.success(value);
                break;
            }
            case "secureRemove": {
                String key = call.argument("key");
                if (key == null) {
                    key = "";
                }
                // Only the "sec_" entry is removed, and the reply is true whether or not an entry
                // existed.
                activity.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .remove("sec_" + key)
                        .apply();
                result.success(Boolean.TRUE);
                break;
            }
            case "cacheGet": {
                String key = call.argument("key");
                if (key == null) {
                    key = "";
                }
                // Cache entries are stored as plain text, and a missing key yields null.
                String value = activity.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString("cache_" + key, null);
                result.success(value);
                break;
            }
            case "cacheSet": {
                String key = call.argument("key");
                String value = call.argument("value");
                if (key == null) {
                    key = "";
                }
                if (value == null) {
                    value = "";
                }
                // apply() writes to disk asynchronously, so true is returned before the write has
                // finished.
                activity.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString("cache_" + key, value)
                        .apply();
                result.success(Boolean.TRUE);
                break;
            }
            case "openExternalUrl": {
                String url = call.argument("url");
                if (url == null) {
                    url = "";
                }
                // Returns true only when the scheme passed the allowlist and startActivity did not
                // throw.
                result.success(activity.launchSafeExternalUrl(url));
                break;
            }
            case "consumePendingAuthDeepLink": {
                String sid = activity.pendingAuthLhSid;
                // Clearing right after the read means a second call returns null until a new link
                // arrives.
                activity.pendingAuthLhSid = null;
                result.success(sid);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Root belirtileri, emülatör notu, ekran güvenliği bayrakları.
     */
    private Map<String, Object> evaluateRootAndTamperStatus() {
        // Each check catches its own errors and reports false on failure, so one failing probe
        // does not stop the others. Indicators are added in this fixed order.
        List<String> indicators = new ArrayList<>();
        if (checkRootBinaries()) {
            indicators.add("ROOT_SU_BINARY_FOUND");
        }
        if (checkSuExistsInPath()) {
            indicators.add("ROOT_WHICH_SU_ACTIVE");
        }
        if (checkRootPackages()) {
            indicators.add("ROOT_MANAGER_PACKAGE_INSTALLED");
        }
        if (checkTestKeys()) {
            indicators.add("ROM_TEST_KEYS_DETECTED");
        }
        if (checkRwSystemMounts()) {
            indicators.add("SYSTEM_PARTITION_WRITABLE");
        }
        if (checkFridaOrHooksInMaps()) {
            indicators.add("DYNAMIC_HOOK_FRAMEWORK_DETECTED");
        }

        // Example: on an ARM device whose only finding is test-keys, the result is {isRooted:
        // true, reasons: ["ROM_TEST_KEYS_DETECTED"], flagSecureActive: true}. flagSecureActive
        // repeats the same ABI test that onCreate uses.
        Pair[] pairs = new Pair[]{
                new Pair("isRooted", indicators.isEmpty() == false),
                new Pair("reasons", indicators),
                // x86 PC emülatörde FLAG_SECURE uygulanmıyor → Dart tarafına açıkça bildir.
                new Pair("flagSecureActive", isX86PcEmulator() == false),
        };
        // LinkedHashMap keeps the keys in insertion order when the map is sent to Dart, and
        // mapCapacity sizes it for the three entries.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(MapsKt.mapCapacity(pairs.length));
        for (Pair pair : pairs) {
            result.put((String) pair.getFirst(), pair.getSecond());
        }
        return result;
    }

    /** O anki sürece ait çalışma zamanı haritaları. */
    private boolean checkFridaOrHooksInMaps() {
        try {
            // Scans this process's own memory map for library names of known hooking tools and
            // returns true at the first matching line.
            File maps = new File("/proc/self/maps");
            if (maps.exists() == false || maps.canRead() == false) {
                return false;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(maps), Charsets.UTF_8), ConstantsKt.DEFAULT_BUFFER_SIZE)) {
                Iterator<String> it = TextStreamsKt.lineSequence(br).iterator();
                while (it.hasNext()) {
                    // The line is lowercased first, so the case-sensitive contains calls that
                    // follow still match any case.
                    String lower = it.next().toLowerCase(Locale.ROOT);
                    if (StringsKt.contains(lower, "frida-agent", false)
                            || StringsKt.contains(lower, "frida-gadget", false)
                            || StringsKt.contains(lower, "xposedbridge.jar", false)
                            || StringsKt.contains(lower, "libsubstrate.so", false)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isX86PcEmulator() {
        try {
            String[] abis = Build.SUPPORTED_ABIS;
            // Only the first, preferred ABI is checked. A null or empty array gives "", which
            // returns false and means FLAG_SECURE is applied.
            String primary = abis != null && abis.length != 0 ? abis[0] : null;
            String lower = primary != null ? primary.toLowerCase(Locale.ROOT) : "";
            return StringsKt.contains(lower, "x86", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean checkRootBinaries() {
        for (String p : ROOT_BINARY_PATHS) {
            try {
                // An error on one path is ignored and the loop goes on to the next path.
                if (new File(p).exists()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private boolean checkSuExistsInPath() {
        // Runs "which su" from two fixed locations, and any non-blank first line of output counts
        // as a hit. The finally block destroys the process on every exit, including the early
        // return.
        String[][] commands = new String[][]{
                new String[]{"/system/xbin/which", "su"},
                new String[]{"/system/bin/which", "su"},
        };
        for (String[] command : commands) {
            Process process = null;
            try {
                // exec throws when that which binary does not exist; the error is caught and the
                // next location is tried.
                process = Runtime.getRuntime().exec(command);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line = reader.readLine();
                    if (line != null && StringsKt.isBlank(line) == false) {
                        process.destroy();
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return false;
    }

    private boolean checkRootPackages() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        for (String rootPackage : ROOT_PACKAGES) {
            try {
                // API 33 and newer use the flags-object overload through the Api33 helper, and
                // older levels use the int-flags call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Api33.getPackageInfo(
                            packageManager,
                            rootPackage,
                            Api33.defaultPackageInfoFlags()
                    );
                } else {
                    packageManager.getPackageInfo(rootPackage, 0);
                }
                // getPackageInfo throws when a package is not installed, so reaching this line
                // means the package was found.
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private boolean checkTestKeys() {
        String tags = Build.TAGS;
        // Example: a tag string of "release-keys" returns false, while "dev-keys,test-keys"
        // returns true.
        return tags != null && StringsKt.contains(tags, "test-keys", false);
    }

    private boolean checkRwSystemMounts() {
        try {
            File mounts = new File("/proc/mounts");
            if (mounts.exists() == false || mounts.canRead() == false) {
                return false;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mounts), Charsets.UTF_8), ConstantsKt.DEFAULT_BUFFER_SIZE)) {
                Iterator<String> it = TextStreamsKt.lineSequence(br).iterator();
                while (it.hasNext()) {
                    // A mounts line has the fields device, mount point, type and options. For
                    // "/dev/block/dm-0 /system ext4 rw,seclabel 0 0", field 1 is "/system" and the
                    // options contain "rw", so the method returns true.
                    List<String> fields = StringsKt.split(it.next(), new String[]{" "}, false, 0);
                    if (fields.size() < 4) {
                        continue;
                    }
                    String mountPoint = fields.get(1);
                    List<String> flags = StringsKt.split(fields.get(3), new String[]{","}, false, 0);
                    // Matching is by whole token, so "ro" never matches, and only the exact mount
                    // points /system and /vendor are checked.
                    if ((Intrinsics.areEqual(mountPoint, "/system") || Intrinsics.areEqual(mountPoint, "/vendor")) && flags.contains("rw")) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void handleIncomingAuthIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            String scheme = data.getScheme();
            if (scheme != null) {
                scheme = scheme.toLowerCase(Locale.ROOT);
            } else {
                scheme = "";
            }
            String host = data.getHost();
            if (host != null) {
                host = host.toLowerCase(Locale.ROOT);
            } else {
                host = "";
            }
            if (scheme.equals("lhalipo") == false || host.equals("auth") == false) {
                return;
            }
            String sid = data.getQueryParameter("lh_sid");
            // A missing or blank sid returns early and leaves any earlier pending sid
            // in place.
            if (sid == null || StringsKt.isBlank(sid)) {
                return;
            }
            pendingAuthLhSid = sid;
            MethodChannel ch = securityMethodChannel;
            if (ch != null) {
                Map<String, String> payload = Collections.singletonMap("lh_sid", sid);
                // The sid is pushed as {"lh_sid": sid} and also stays pending, so Dart can receive
                // it through this push and again through consumePendingAuthDeepLink.
                ch.invokeMethod("onGoogleAuthDeepLink", payload);
            }
        } catch (Throwable ignored) {
        }
    }

    private boolean launchSafeExternalUrl(String raw) {
        try {
            // Trims by hand: start skips leading characters that pass isWhitespace or isSpaceChar,
            // which also covers no-break spaces, and then end steps back over trailing ones. For
            // example, "  tel:1  " gives start 2 and end 6, which yields "tel:1". Input that is
            // all whitespace gives an empty string, and the scheme check then rejects it.
            int start = 0;
            int end = raw.length() - 1;
            boolean startedTrim = false;
            while (true) {
                if (startedTrim) {
                    if (start > end) {
                        break;
                    }
                } else if (start > end) {
                    break;
                }
                char c = raw.charAt(startedTrim ? end : start);
                boolean whitespace = Character.isWhitespace(c) || Character.isSpaceChar(c);
                if (startedTrim) {
                    if (whitespace == false) {
                        break;
                    }
                    end--;
                } else if (whitespace) {
                    start++;
                } else {
                    startedTrim = true;
                }
            }
            String trimmed = raw.subSequence(start, end + 1).toString();
            Uri uri = Uri.parse(trimmed);
            String scheme = uri.getScheme();
            if (scheme != null) {
                scheme = scheme.toLowerCase(Locale.ROOT);
            } else {
                scheme = "";
            }
            // Only https, mailto and tel pass this allowlist, and http or any other scheme returns
            // false without launching anything.
            if (scheme.equals("https") == false
                    && scheme.equals("mailto") == false
                    && scheme.equals("tel") == false) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The activity started here is opened in a new task. When no app can handle the URI,
            // startActivity throws, and the method returns false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Entries are stored as "ivBase64:ciphertextBase64". The Base64 alphabet has no ':', so a
     * well-formed entry always splits into exactly two parts. A failed tag check, for example
     * after the key has changed, throws and yields null.
     */
    private String readEncryptedValue(String key) {
        if (StringsKt.isBlank(key)) {
            return null;
        }
        try {
            SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String serialized = prefs.getString("sec_" + key, null);
            if (serialized != null) {
                List<String> parts = StringsKt.split(serialized, new String[]{":"}, false, 0);
                if (parts.size() == 2) {
                    byte[] iv = Base64.decode(parts.get(0), Base64.NO_WRAP);
                    byte[] encrypted = Base64.decode(parts.get(1), Base64.NO_WRAP);
                    SecretKey secretKey = getOrCreateAesGcmKey();
                    Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
                    cipher.init(
                            Cipher.DECRYPT_MODE,
                            secretKey,
                            new GCMParameterSpec(GCM_TAG_BITS, iv)
                    );
                    byte[] decrypted = cipher.doFinal(encrypted);
                    return new String(decrypted, StandardCharsets.UTF_8);
                }
                return null;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean saveEncryptedValue(String key, String value) {
        if (StringsKt.isBlank(key)) {
            return false;
        }
        try {
            SecretKey secretKey = getOrCreateAesGcmKey();
            Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
            // With no parameters given, the Keystore picks a fresh random IV for each call. getIV
            // reads it back so it can be stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] iv = cipher.getIV();
            byte[] plainText = value.getBytes(StandardCharsets.UTF_8);
            // The output is the ciphertext followed by the 16-byte tag.
            byte[] encrypted = cipher.doFinal(plainText);
            String ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP);
            String ciphertextB64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // Example: the 12-byte IV encodes to 16 characters. For "hello", 5 bytes of ciphertext
            // plus 16 bytes of tag make 21 bytes, which encode to 28 characters, so the stored
            // string is 45 characters long.
            String serialized = ivB64 + ":" + ciphertextB64;
            getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString("sec_" + key, serialized)
                    .apply();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the AES key stored under KEY_ALIAS. If no secret-key entry exists, it generates a
     * 256-bit key limited to encryption and decryption with GCM and no padding. The key material
     * stays inside the Android Keystore, and callers only ever get a handle to it.
     */
    private SecretKey getOrCreateAesGcmKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // AndroidKeyStore must be loaded before any entry can be read, and it takes no stream or
        // password.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
            return secretKeyEntry.getSecretKey();
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE_PROVIDER
        );
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        keyGenerator.init(keySpec);
        // The generated key is stored under the alias as part of generation, so the next call
        // finds it at getEntry.
        return keyGenerator.generateKey();
    }

    static {
        // The single Companion instance is created when the class loads, and it holds no state.
        Companion = new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored, and the call simply delegates to the private
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

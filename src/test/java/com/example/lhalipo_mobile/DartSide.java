/*
 * Plays the Dart end of the device guard channel in tests: call packs string arguments into a map,
 * sends it through the activity engine's messenger and returns what the handler answered, while
 * pushed reads back native calls toward Dart. The answer lands in a field via this Result, so call
 * needs the handler to reply before send returns.
 */
package com.example.lhalipo_mobile;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Dart side's part: calls the device guard channel through the engine's messenger. */
final class DartSide implements MethodChannel.Result {
    static final String CHANNEL = "com.lhalipo.security/device_guard";
    static final String NOT_IMPLEMENTED = "notImplemented";

    private final BinaryMessenger messenger;
    private Object reply;

    DartSide(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Sends {@code method} with the arguments given as key, value, key, value... */
    Object call(String method, String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // A trailing key with no value is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Cleared so a handler that never replies yields null, not an earlier answer.
        reply = null;
        messenger.send(CHANNEL, new MethodCall(method, arguments), this);
        return reply;
    }

    /** What native code pushed to Dart on the channel. */
    List<MethodCall> pushed() {
        return messenger.sentToDart(CHANNEL);
    }

    @Override
    public void success(Object result) {
        reply = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply = "error " + errorCode;
    }

    @Override
    public void notImplemented() {
        reply = NOT_IMPLEMENTED;
    }
}

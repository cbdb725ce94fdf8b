// Stand-in for the Flutter engine's messenger, with no codec: the Dart side's calls go straight
// to the handler set on their channel, and what native code invokes toward Dart is kept for it.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** A call from the Dart side on {@code channel}; with no handler there it is not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        // The real send carries encoded bytes to Dart and replies later; this one calls the native
        // handler directly and synchronously.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /** What native code has invoked toward Dart on {@code channel}, oldest first. */
    public List<MethodCall> sentToDart(String channel) {
        return sentToDart.getOrDefault(channel, new ArrayList<>());
    }
}

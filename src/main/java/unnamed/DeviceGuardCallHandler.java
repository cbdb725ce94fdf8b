/*
 * Binds one MainActivity to the channel's handler interface: the activity given at construction is
 * handed back, with each call and its reply object, to a static entry point, so no logic lives
 * here.
 */
package unnamed;

import com.example.lhalipo_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The device guard channel's handler: each call goes to {@link MainActivity#onDeviceGuardCall}. */
public final class DeviceGuardCallHandler implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;

    public DeviceGuardCallHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity.onDeviceGuardCall(activity, call, result);
    }
}

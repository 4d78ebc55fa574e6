/*
 * Registers two Flutter method channels: one for a key vault (put, get and delete by key, plus the
 * device name) and one for the device keys (identity, sign, agree, delete). Apart from deviceName,
 * each call runs on one shared background thread, so calls from both channels run one at a time in
 * the order they arrive. Each result is then posted back to the main looper. Argument checks in
 * need() and any thrown error turn into a "failed" channel error. One DeviceKeys instance is
 * created on first use and shared by all device-key calls.
 */
package dev.selvezo.pult;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Method channels for the key vault and the device keys; their work runs on a background thread. */
public final class VaultChannels {
    private VaultChannels() {}

    public static final VaultChannels INSTANCE = new VaultChannels();

    public static final String KEYVAULT = "dev.selvezo.pult/keyvault";

    public static final String DEVICE_KEYS = "dev.selvezo.pult/devicekeys";

    private static final ExecutorService executor
            = Executors.newSingleThreadExecutor();
    /**
     * Flutter expects replies to method calls on the platform thread, which is why results are
     * posted through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void register(Context context, BinaryMessenger messenger) {
        // One KeyVault per register call, shared by every call on this channel.
        KeyVault vault = new KeyVault(context);
        new MethodChannel(messenger, KEYVAULT).setMethodCallHandler((call, result) -> {
            if (!vaultCall(vault, call, result)) result.notImplemented();
        });
        new MethodChannel(messenger, DEVICE_KEYS).setMethodCallHandler((call, result) ->
                deviceKeysCall(call, result));
    }

    /**
     * Returns false for a null or unknown method without replying, so the caller can answer
     * notImplemented; deviceName replies at once on the calling thread.
     */
    public boolean vaultCall(KeyVault vault, MethodCall call, MethodChannel.Result result) {
        if (call.method == null) return false;
        switch (call.method) {
            case "storePut":
                inBackground(result, () -> storePut(vault, call));
                return true;
            case "storeGet":
                inBackground(result, () -> storeGet(vault, call));
                return true;
            case "storeDelete":
                inBackground(result, () -> storeDelete(vault, call));
                return true;
            case "deviceName":
                result.success(Build.MODEL);
                return true;
            default:
                return false;
        }
    }

    public void deviceKeysCall(MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "identity":
                inBackground(result, VaultChannels::readIdentity);
                return;
            case "sign":
                inBackground(result, () -> signWithDevice(call));
                return;
            case "agree":
                inBackground(result, () -> agreeWithDevice(call));
                return;
            case "delete":
                inBackground(result, VaultChannels::deleteDeviceKeys);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * A throw from body is wrapped as a Kotlin Result.Failure so that one posted block handles
     * both outcomes; any other value, including the null that put and delete return, becomes
     * success.
     */
    private void inBackground(MethodChannel.Result result, Function0<Object> body) {
        executor.execute(() -> {
            Object value;
            try {
                value = body.invoke();
            } catch (Throwable failure) {
                value = new Result.Failure(failure);
            }
            Object outcome = value;
            mainHandler.post(() -> {
                Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (failure == null) result.success(outcome);
                else {
                    // Only the message crosses the channel, never the stack trace.
                    String message = failure.getMessage();
                    // Example: storeGet without "key" replies error("failed", "Нет аргумента
                    // «key»", null); an exception with no message sends its simple class name,
                    // such as "NullPointerException".
                    result.error("failed", message == null ? failure.getClass().getSimpleName() : message, null);
                }
            });
        });
    }

    private Object storePut(KeyVault vault, MethodCall call) {
        vault.storePut(need(call, "key"), need(call, "value"));
        return null;
    }

    private Object storeGet(KeyVault vault, MethodCall call) {
        return vault.storeGet(need(call, "key"));
    }

    private Object storeDelete(KeyVault vault, MethodCall call) {
        vault.storeDelete(need(call, "key"));
        return null;
    }

    private static DeviceKeys createDeviceKeys() {
        return new DeviceKeys(null, null, 3, null);
    }

    /**
     * Kotlin's default lazy is synchronized, so the DeviceKeys instance is built once even if it
     * is first reached from two threads.
     */
    private static final Lazy<DeviceKeys> deviceKeysDelegate = LazyKt.lazy(VaultChannels::createDeviceKeys);

    private DeviceKeys getDeviceKeys() {
        return deviceKeysDelegate.getValue();
    }

    private static Object readIdentity() {
        return INSTANCE.getDeviceKeys().identity();
    }

    private static Object signWithDevice(MethodCall call) {
        // The unchecked cast in need means a "message" that is not a byte array fails here with
        // ClassCastException, which inBackground turns into a "failed" error.
        return INSTANCE.getDeviceKeys().sign(INSTANCE.<byte[]>need(call, "message"));
    }

    private static Object agreeWithDevice(MethodCall call) {
        return INSTANCE.getDeviceKeys().agree(INSTANCE.<String>need(call, "peer"));
    }

    private static Object deleteDeviceKeys() {
        INSTANCE.getDeviceKeys().delete();
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T need(MethodCall call, String name) {
        Object value = call.argument(name);
        if (value != null) return (T) value;
        Intrinsics.throwIllegalArgument("Нет аргумента «" + name + "»");
        return null;
    }
}

/*
 * Stands in for the app: each SDK callback is logged as a prefixed string in events, or kept as a
 * frame or scan result in its own list, for the test to read back. The main looper is paused and
 * the clock is fake, so nothing the SDK posts runs until pump advances them. await and settle are
 * built on pump, and heartbeat makes sound input with a known rate.
 */
package com.kl.minttisdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;
import com.kl.minttisdk.ble.callback.BleConnectStatusCallback;
import com.kl.minttisdk.ble.callback.BleDataCallback;
import com.kl.minttisdk.ble.callback.FirmInfoCallback;
import com.kl.minttisdk.ble.callback.ScanResultCallback;
import com.kl.minttisdk.ble.constant.EchoMode;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the app's part in tests and the example: records every callback the SDK makes, and runs
 * the paused main looper and the fake clock until an expected callback has come.
 */
public class AppHost implements BleConnectStatusCallback, BleDataCallback, ScanResultCallback, FirmInfoCallback {

    /**
     * Copy-on-write lists let the test thread iterate while a callback on another thread appends,
     * without a ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<short[]> spk = new CopyOnWriteArrayList<>();
    public final List<short[]> mic = new CopyOnWriteArrayList<>();
    public final List<short[]> results = new CopyOnWriteArrayList<>();
    public final List<ScanResult> scanResults = new CopyOnWriteArrayList<>();

    /** Advances the clock in 10 ms steps, with real pauses for the SDK's threads, until done. */
    public static void pump(BooleanSupplier done, int maxSteps) {
        // done is checked before each step, so a condition already true costs no time; each step
        // moves the fake clock 10 ms and runs what came due, so 3000 steps are 30 s of device
        // time.
        for (int i = 0; i < maxSteps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Idling the looper only runs main-looper work; the real 1 ms pause lets other
                // threads run between steps.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for an event that starts with prefix and returns it. */
    public String await(String prefix) {
        // Any matching event counts, even one left from earlier, so tests clear events before
        // awaiting a prefix already seen; after 3000 steps the test fails with the whole event
        // list in the message.
        pump(() -> find(prefix) != null, 3000);
        String event = find(prefix);
        if (event == null) {
            fail("no " + prefix + " in " + events);
        }
        return event;
    }

    private String find(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    /** Lets queued SDK work and its time-outs run out. */
    public static void settle() {
        // The condition is never true, so this always runs all 60 steps, 600 ms of fake time.
        pump(() -> false, 60);
    }

    /** A synthetic heartbeat at 8 kHz: a 70 ms 100 Hz thump each beat. */
    public static short[] heartbeat(int bpm, int samples) {
        short[] out = new short[samples];
        // Beat period in samples at 8000 a second: 75 bpm gives 480000 / 75 = 6400, 72 bpm gives
        // 6666 after integer division.
        int period = 8000 * 60 / bpm;
        for (int i = 0; i < samples; i++) {
            int t = i % period;
            // 560 samples are 70 ms; over them a half-sine window rises from 0 to 1 and back,
            // shaping a 100 Hz tone of peak 8000, and the rest of each period stays 0.
            if (t < 560) {
                double window = Math.sin(Math.PI * t / 560);
                out[i] = (short) (8000 * window * Math.sin(2 * Math.PI * 100 * t / 8000));
            }
        }
        return out;
    }

    /**
     * Each event carries a fixed prefix and, where the callback has one, its value after a colon,
     * so await can match the prefix alone.
     */
    @Override public void onStartConnect() { events.add("startConnect"); }
    @Override public void onConnectFail(BleDevice bleDevice, String errorMsg) { events.add("connectFail:" + errorMsg); }
    @Override public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) { events.add("connectSuccess"); }
    @Override public void onUpdateParamsSuccess() { events.add("updateParamsSuccess"); }
    @Override public void onUpdateParamsFail() { events.add("updateParamsFail"); }
    @Override public void onDisConnected(boolean isActive, BluetoothDevice device, BluetoothGatt gatt, int status) { events.add("disconnected:" + isActive); }
    @Override public void onMicData(short[] data) { mic.add(data); }
    @Override public void onSpkData(short[] data) { spk.add(data); }
    @Override public void onResultData(short[] data) { results.add(data); }
    @Override public void onPowerNotify(int power) { events.add("power:" + power); }
    @Override public void onModeSwitch(EchoMode echoMode) { events.add("mode:" + echoMode); }
    @Override public void onError(String errorMsg) { events.add("error:" + errorMsg); }
    @Override public void onHeartRate(int heartRate) { events.add("heartRate:" + heartRate); }
    @Override public void onScanResult(int callbackType, ScanResult result) { scanResults.add(result); }
    @Override public void onBatchScanResults(List<ScanResult> results) { scanResults.addAll(results); }
    @Override public void onScanFailed(int errorCode) { events.add("scanFailed:" + errorCode); }
    @Override public void onFirmInfoRead(String versionName) { events.add("firmware:" + versionName); }
    @Override public void onFirmInfoFailed() { events.add("firmwareFailed"); }
}

/*
 * Drives BleUtils against the Stethoscope device under Robolectric, with AppHost recording what
 * the SDK reports. BleUtils is a singleton, so setUp initialises it again for each test and
 * tearDown destroys it and lets its queued work run out, keeping any link or pending time-out from
 * reaching the next test. Most tests first connect through connect(), which waits for the whole
 * set-up chain, then make one SDK call and await the event it should produce. Two tests use
 * reflection on private fields of BleUtils to reach states the public calls do not give directly.
 */
package com.kl.minttisdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.kl.minttisdk.AppHost;
import com.kl.minttisdk.ble.constant.EchoMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.Stethoscope;

@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    private static final String MAC = "00:11:22:33:44:55";

    private final BleUtils ble = BleUtils.getInstance();
    private final AppHost app = new AppHost();
    private Stethoscope device;

    @Before
    public void setUp() {
        ble.init(RuntimeEnvironment.getApplication());
        ble.enableBluetooth();
        ble.setBleDataCallback(app);
        // Battery 80 and firmware "V1.2.3" are the values the power and firmware tests expect
        // back.
        device = new Stethoscope(MAC, 80, "V1.2.3");
    }

    @After
    public void tearDown() {
        ble.destroy();
        AppHost.settle();
    }

    private void connect() {
        ble.connect(MAC, app);
        app.await("updateParamsSuccess");
        // await returns the first event with a prefix, so clearing leaves each test only the
        // events that follow its connection.
        app.events.clear();
    }

    @Test
    public void bluetoothStateFollowsTheAdapter() {
        Application context = RuntimeEnvironment.getApplication();
        assertSame(ble.getBluetoothManager().getAdapter(), ble.getBluetoothdapter());
        assertNotNull(ble.getLeScanner());
        // The package manager here starts without the BLE feature, so support is reported only
        // after the test sets it.
        assertFalse(ble.isSupportBle());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(ble.isSupportBle());
        // True because setUp enabled the adapter.
        assertTrue(ble.isBluetoothEnabled());
        ble.disableBluetooth();
        assertFalse(ble.isBluetoothEnabled());
    }

    @Test
    public void scanDeliversAdvertisementsUntilStoppedOrFailed() {
        ble.startScan(app);
        assertTrue(ble.isScanning());
        device.advertise();
        assertEquals(MAC, app.scanResults.get(0).getDevice().getAddress());
        ble.stopScan();
        assertFalse(ble.isScanning());
        device.advertise();
        // An advertisement after stopScan is not delivered, so the list still holds the one
        // result.
        assertEquals(1, app.scanResults.size());

        ble.startScan(app);
        // Fires the failure on the scanner callback the SDK registered; SCAN_FAILED_INTERNAL_ERROR
        // is 3, hence "scanFailed:3", and the SDK must then count itself as not scanning.
        shadowOf(ble.getLeScanner()).getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(List.of("scanFailed:3"), app.events);
        assertFalse(ble.isScanning());
    }

    @Test
    public void connectToAScannedDeviceRunsTheSetUpChain() {
        ble.startScan(app);
        device.advertise();
        ble.connect(ble.convertBleDevice(app.scanResults.get(0).getDevice()), app);
        app.await("updateParamsSuccess");
        // The order is exact, and connecting also stops the scan that found the device.
        assertEquals(List.of("startConnect", "connectSuccess", "updateParamsSuccess"), app.events);
        assertFalse(ble.isScanning());
        assertTrue(ble.isConnected(MAC) && ble.isConnected());
        assertEquals(MAC, ble.getBleDevice().getDevice().getAddress());
        assertNotNull(ble.getBluetoothGatt());
        // Both notifications are already on when updateParamsSuccess arrives, so the chain
        // subscribes them before reporting success.
        assertTrue(device.isNotifying(Stethoscope.BATTERY) && device.isNotifying(Stethoscope.MODE));
    }

    @Test
    public void refusedConnectionFails() {
        device.setConnectStatus(133);
        ble.connect(MAC, app);
        // With status 133 the link reports "connect failed, status 133", which the SDK passes into
        // its connectFail event.
        assertTrue(app.await("connectFail").contains("133"));
        assertFalse(ble.isConnected(MAC));
    }

    @Test
    public void configIsReadAgainUntilItStartsRight() {
        device.setConfig(new byte[]{0, 0}, new byte[]{0x6b, 0x6f});
        connect();
        // Two reads show the first configuration answer was not accepted and the SDK read again.
        assertEquals(2, device.getConfigReads());
    }

    @Test
    public void failedNotifyInTheChainFailsTheUpdate() {
        ble.connect(MAC, app);
        app.await("connectSuccess");
        BluetoothGatt gatt = ble.getBluetoothGatt();
        // The battery notification is refused after connectSuccess but before the chain reaches
        // it, so its notify request fails and the SDK reports updateParamsFail instead of success.
        shadowOf(gatt).disallowCharacteristicNotification(gatt.getService(Stethoscope.BATTERY_SERVICE).getCharacteristic(Stethoscope.BATTERY));
        app.await("updateParamsFail");
        assertFalse(app.events.contains("updateParamsSuccess"));
    }

    @Test
    public void disconnectDestroyAndLinkLossAreReported() {
        connect();
        ble.disconnect();
        // isActive is true for disconnect() and destroy(), and false when the device drops the
        // link.
        assertEquals("disconnected:true", app.await("disconnected"));
        assertFalse(ble.isConnected());
        connect();
        device.dropLink();
        assertEquals("disconnected:false", app.await("disconnected"));
        connect();
        ble.destroy();
        assertEquals("disconnected:true", app.await("disconnected"));
    }

    @Test
    public void batteryIsNotifiedAndRead() {
        connect();
        device.setBattery(55);
        app.await("power:55");
        // Clearing makes the second await wait for a fresh event from the explicit read, not the
        // earlier notification.
        app.events.clear();
        ble.readDevicePower();
        app.await("power:55");
    }

    /**
     * The SDK's work thread is named "BleUtils"; BLOCKED means it is waiting to enter a monitor,
     * here the lock the test holds.
     */
    private static boolean workThreadBlocked() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("BleUtils") && t.getState() == Thread.State.BLOCKED);
    }

    @Test
    public void anAnswerBeforeTheWaitStillFreesTheQueue() throws Exception {
        connect();
        Field lock = BleUtils.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // Holding the lock stops the work thread before its wait, so the answer comes in between.
        synchronized (lock.get(ble)) {
            ble.readDevicePower();
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // Pumps until the work thread has issued the read and stopped at the held lock, so the
            // answer below arrives before it waits.
            AppHost.pump(BleUtilsTest::workThreadBlocked, 3000);
            // Runs the device's answer on the main looper while the work thread is still held.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("power:80"), app.events);
        }
        app.events.clear();
        // A second read completing shows the queue moved on after the early answer.
        ble.readDevicePower();
        app.await("power:80");
    }

    @Test
    public void readingPowerWithoutADeviceReportsAnError() {
        ble.readDevicePower();
        // With nothing connected the read is reported through onError, with text containing
        // "readDevicePower failed".
        assertTrue(app.await("error:").contains("readDevicePower failed"));
    }

    @Test
    public void echoModeSwitchIsReported() {
        connect();
        ble.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        // The event holds the enum constant's name.
        assertEquals("mode:MODE_DIAPHRAGM_ECHO", app.await("mode:"));
        ble.setEchoModeSwitch(EchoMode.MODE_BELL_ECHO);
        app.await("mode:MODE_BELL_ECHO");
    }

    @Test
    public void firmwareInfoIsRead() {
        connect();
        ble.readFirmInfo(app);
        assertEquals("firmware:V1.2.3", app.await("firmware"));
    }

    private void send(short[] mic) {
        // Each packet carries 60 silent speaker samples and the next 60 microphone samples; a last
        // group shorter than 60 is not sent.
        for (int i = 0; i + 60 <= mic.length; i += 60) {
            device.sendAudio(device.packet(new short[60], Arrays.copyOfRange(mic, i, i + 60)));
        }
        // Runs the callbacks the packets posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioPacketsBecomeSpeakerMicAndResultFrames() {
        connect();
        ble.enableAudioDataNotify();
        AppHost.pump(() -> device.isNotifying(Stethoscope.AUDIO), 3000);
        short[] mic = AppHost.heartbeat(72, 2400);
        send(mic);
        device.sendAudio(new byte[149]);
        shadowOf(Looper.getMainLooper()).idle();
        // 2400 samples make 40 packets, and the extra 149-byte packet adds no frame, so both
        // counts stay 40.
        assertEquals(40, app.spk.size());
        assertEquals(60, app.spk.get(0).length);
        assertEquals(40, app.mic.size());
        // Frame 1 matches microphone samples 60 to 119 exactly.
        assertArrayEquals(Arrays.copyOfRange(mic, 60, 120), app.mic.get(1));
        // 2400 samples are at most three 800-sample frames' worth; at least two must come out.
        assertTrue(app.results.size() >= 2);
        assertEquals(800, app.results.get(0).length);

        ble.disableAudioDataNotify();
        AppHost.pump(() -> !device.isNotifying(Stethoscope.AUDIO), 3000);
        send(mic);
        // Packets sent after unsubscribing are no longer turned into frames.
        assertEquals(40, app.mic.size());
    }

    @Test
    public void audioBeforeTheSubscriptionIsConfirmedIsProcessed() throws Exception {
        connect();
        Field handleHeartRate = BleUtils.class.getDeclaredField("handleHeartRate");
        handleHeartRate.setAccessible(true);
        handleHeartRate.set(ble, null); // as before a process's first subscription
        short[] mic = AppHost.heartbeat(72, 2400);
        for (int i = 0; i < mic.length; i += 60) {
            // These packets are queued to go out as soon as the subscription is made, ahead of its
            // confirmation.
            device.sendOnSubscribe(device.packet(new short[60], Arrays.copyOfRange(mic, i, i + 60)));
        }
        ble.enableAudioDataNotify();
        // All 40 microphone frames come through although handleHeartRate started as null.
        AppHost.pump(() -> app.mic.size() == 40, 3000);
        assertTrue(app.results.size() >= 2);
        ble.disableAudioDataNotify();
    }

    /** Feeds 2.5 windows of sound and returns the last heart rate, checking its write to char 5. */
    private int heartRateOf(short[] mic) {
        // Both lists grow across the whole test; comparing their sizes works only because
        // connect() cleared events and audio adds nothing but heartRate events to it.
        int before = app.events.size();
        List<byte[]> writes = device.getHeartRateWrites();
        send(mic);
        // 60000 samples hold two full 24000-sample windows, so at least two new rates are awaited,
        // each matched by a write to char 5.
        AppHost.pump(() -> app.events.size() >= before + 2 && writes.size() == app.events.size(), 3000);
        // Lets a late result land before the counts are compared again.
        AppHost.settle();
        AppHost.pump(() -> writes.size() == app.events.size(), 3000);
        String last = app.events.get(app.events.size() - 1);
        int rate = Integer.parseInt(last.substring("heartRate:".length()));
        // The rate written back to the device is one byte equal to the reported value.
        assertArrayEquals(new byte[]{(byte) rate}, writes.get(writes.size() - 1));
        return rate;
    }

    @Test
    public void heartRateFollowsTheSoundAndIsWrittenBack() {
        connect();
        ble.enableAudioDataNotify();
        AppHost.pump(() -> device.isNotifying(Stethoscope.AUDIO), 3000);
        // Each rate must be within 3 bpm of the beat; silence must give 0.
        assertEquals(72, heartRateOf(AppHost.heartbeat(72, 60000)), 3);
        assertEquals(120, heartRateOf(AppHost.heartbeat(120, 60000)), 3);
        assertEquals(0, heartRateOf(new short[60000]));
        ble.disableAudioDataNotify();
    }
}

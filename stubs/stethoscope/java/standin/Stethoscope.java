// Stand-in for the stethoscope, a device that is not rebuilt here (stubs/stethoscope, test scope).
// On Robolectric's Bluetooth shadows it offers the device's GATT map and answers as the device
// would, with the values that its caller gives: it accepts or refuses a connection, reads its
// config, battery and firmware text, echoes a mode write as a mode notification, keeps heart-rate
// writes, sends audio packets (speaker samples coded as 4-bit IMA ADPCM, microphone samples as
// little-endian 16-bit PCM), also before it answers the audio subscription, advertises to a
// running scan and can drop the link.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.kl.minttisdk.data.DecodeAudioData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public class Stethoscope {

    public static final UUID SERVICE = uuid("00000001");
    public static final UUID AUDIO = uuid("00000003");
    public static final UUID CONFIG = uuid("00000004");
    public static final UUID HEART_RATE = uuid("00000005");
    public static final UUID FIRM_INFO = uuid("00000007");
    public static final UUID MODE = uuid("00000008");
    public static final UUID BATTERY_SERVICE = uuid("0000180f");
    public static final UUID BATTERY = uuid("00002a19");
    private static final UUID CLIENT_CONFIG = uuid("00002902");
    private static final int LINK_LOST = 0x08;

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final Set<UUID> mNotifying = ConcurrentHashMap.newKeySet();
    private final Deque<byte[]> mConfigs = new ConcurrentLinkedDeque<>();
    private final List<byte[]> mHeartRateWrites = new CopyOnWriteArrayList<>();
    private final List<byte[]> mFirstPackets = new CopyOnWriteArrayList<>();
    private volatile int mConfigReads;
    private int mConnectStatus = BluetoothGatt.GATT_SUCCESS;
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mHost;
    // ADPCM encoder state of the speaker stream
    private int mPredictor;
    private int mStepIndex;

    public Stethoscope(String mac, int battery, String firmware) {
        Context context = RuntimeEnvironment.getApplication();
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDevice = mAdapter.getRemoteDevice(mac);
        BluetoothGattService data = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService power = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(data, AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
        add(data, CONFIG, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]);
        add(data, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        add(data, FIRM_INFO, BluetoothGattCharacteristic.PROPERTY_READ, firmware.getBytes(StandardCharsets.UTF_8));
        add(data, MODE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[1]);
        add(power, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) battery});
        setConfig(new byte[]{0x6b, 0x6f});
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid(String prefix) {
        return UUID.fromString(prefix + "-0000-1000-8000-00805f9b34fb");
    }

    private void add(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        mCharacteristics.put(uuid, c);
        if (!mServices.contains(service)) {
            mServices.add(service);
        }
    }

    /** The phone opened a GATT link: the device answers a moment later, as a real one would. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mGatt = gatt;
        mHost = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        for (BluetoothGattService service : mServices) {
            shadow.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic c : mCharacteristics.values()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        int status = mConnectStatus;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.connect();
            } else {
                mHost.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** Each read of char 4 answers the next of these values; the last one stays. */
    public void setConfig(byte[]... values) {
        mConfigs.clear();
        mConfigs.addAll(Arrays.asList(values));
        mCharacteristics.get(CONFIG).setValue(values[0]);
    }

    public int getConfigReads() {
        return mConfigReads;
    }

    /** Connections are refused with this GATT status from now on (GATT_SUCCESS accepts them). */
    public void setConnectStatus(int status) {
        mConnectStatus = status;
    }

    public void setBattery(int level) {
        notifyValue(BATTERY, new byte[]{(byte) level});
    }

    public boolean isNotifying(UUID uuid) {
        return mNotifying.contains(uuid);
    }

    public List<byte[]> getHeartRateWrites() {
        return mHeartRateWrites;
    }

    /** Sends one packet on char 3, if the phone has enabled its notifications. */
    public void sendAudio(byte[] packet) {
        notifyValue(AUDIO, packet);
    }

    /** The next audio subscription gets this packet at once, before its descriptor write is answered. */
    public void sendOnSubscribe(byte[] packet) {
        mFirstPackets.add(packet);
    }

    /** Builds a packet: the speaker samples ADPCM-coded (two a byte), then the microphone samples. */
    public byte[] packet(short[] speaker, short[] mic) {
        byte[] packet = new byte[speaker.length / 2 + mic.length * 2];
        for (int i = 0; i < speaker.length / 2; i++) {
            packet[i] = (byte) (encode(speaker[2 * i]) | encode(speaker[2 * i + 1]) << 4);
        }
        for (int i = 0; i < mic.length; i++) {
            packet[speaker.length / 2 + 2 * i] = (byte) mic[i];
            packet[speaker.length / 2 + 2 * i + 1] = (byte) (mic[i] >> 8);
        }
        return packet;
    }

    private int encode(int sample) {
        int step = DecodeAudioData.STEP_TABLE[mStepIndex];
        int diff = sample - mPredictor;
        int nibble = diff < 0 ? 8 : 0;
        diff = Math.abs(diff);
        int delta = step >> 3;
        for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
            if (diff >= step) {
                nibble |= bit;
                diff -= step;
                delta += step;
            }
        }
        mPredictor = Math.max(-32768, Math.min(32767, mPredictor + ((nibble & 8) != 0 ? -delta : delta)));
        mStepIndex = Math.max(0, Math.min(88, mStepIndex + DecodeAudioData.INDEX_TABLE[nibble & 7]));
        return nibble;
    }

    /** Advertises once to every scan that is running. */
    public void advertise() {
        ScanResult result = new ScanResult(mDevice, null, -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The device goes out of range: the phone sees the link lost. */
    public void dropLink() {
        mHost.onConnectionStateChange(mGatt, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void notifyValue(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = mCharacteristics.get(uuid);
        c.setValue(value);
        if (mNotifying.contains(uuid)) {
            mHost.onCharacteristicChanged(mGatt, c, value);
        }
    }

    /** Sits between the shadow and the phone's callback to play the device's side. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHost.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHost.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (CONFIG.equals(c.getUuid())) {
                mConfigReads++;
                if (mConfigs.size() > 1) {
                    mConfigs.poll();
                    c.setValue(mConfigs.peek());
                }
            }
            mHost.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            if (HEART_RATE.equals(c.getUuid())) {
                mHeartRateWrites.add(value);
            }
            mHost.onCharacteristicWrite(gatt, c, status);
            if (MODE.equals(c.getUuid())) {
                notifyValue(MODE, value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                mNotifying.remove(uuid);
            } else {
                mNotifying.add(uuid);
                if (AUDIO.equals(uuid)) {
                    mFirstPackets.forEach(packet -> notifyValue(AUDIO, packet));
                    mFirstPackets.clear();
                }
            }
            mHost.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}

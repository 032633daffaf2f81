// The README's example: an app's part through BleUtils, against the stethoscope stand-in, with
// Robolectric as the host. Run by `mvn -B -q test -Pexample`; it prints what it gets, it is no test.
package example;

import android.bluetooth.BluetoothDevice;

import com.kl.minttisdk.AppHost;
import com.kl.minttisdk.ble.BleUtils;
import com.kl.minttisdk.ble.constant.EchoMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.Stethoscope;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Stethoscope stethoscope = new Stethoscope("00:11:22:33:44:55", 87, "FW 1.0.4");
        AppHost app = new AppHost();
        BleUtils ble = BleUtils.getInstance();
        ble.init(RuntimeEnvironment.getApplication());
        ble.enableBluetooth();
        ble.setBleDataCallback(app);

        ble.startScan(app);
        stethoscope.advertise();
        // advertise() has already handed the scan result to app by this point, so get(0) does not
        // wait.
        BluetoothDevice found = app.scanResults.get(0).getDevice();
        System.out.println("scan found " + found.getAddress());
        ble.connect(ble.convertBleDevice(found), app);
        app.await("updateParamsSuccess");
        ble.readDevicePower();
        app.await("power:");
        ble.readFirmInfo(app);
        app.await("firmware:");
        ble.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        app.await("mode:");

        // Ten seconds of a 75 bpm heartbeat, with a silent speaker, in 150-byte packets.
        ble.enableAudioDataNotify();
        AppHost.pump(() -> stethoscope.isNotifying(Stethoscope.AUDIO), 3000);
        // 80000 samples at 8 kHz are ten seconds. They hold three whole 24000-sample heart-rate
        // windows.
        short[] sound = AppHost.heartbeat(75, 80000);
        for (int i = 0; i < sound.length; i += 60) {
            // 80000 is not a multiple of 60. The last packet takes samples 79980 to 79999, and
            // copyOfRange pads its other 40 samples with zeros.
            stethoscope.sendAudio(stethoscope.packet(new short[60], Arrays.copyOfRange(sound, i, i + 60)));
        }
        // Three windows give three heart rates, and each one is written to char 5.
        AppHost.pump(() -> stethoscope.getHeartRateWrites().size() >= 3, 3000);
        ble.disableAudioDataNotify();
        // Lets queued SDK work finish before the link goes down.
        AppHost.settle();
        ble.disconnect();
        app.await("disconnected");

        app.events.forEach(System.out::println);
        System.out.println("speaker frames " + app.spk.size() + ", microphone frames " + app.mic.size()
                + ", result frames " + app.results.size());
        stethoscope.getHeartRateWrites().forEach(w -> System.out.println("char 5 written " + Arrays.toString(w)));
    }
}

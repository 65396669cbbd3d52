/*
 * Drives the SDK end to end from an app's side against the Stethoscope from the stubs package,
 * which plays a heartbeat at the rate given by the bpm system property. One connection listener
 * releases two latches: ready when parameters are updated, and disconnected when the link ends.
 * The scan callback connects to the first device found. The main thread waits for ready before it
 * reads, subscribes and streams audio for about four seconds, then switches echo mode and
 * disconnects. The stethoscope is powered off only after the disconnect wait.
 */
import android.bluetooth.BluetoothAdapter;

import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.BleDevice;
import com.kl.minttisdk.ble.BleManager;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;
import com.kl.minttisdk.ble.callback.IBleConnectStatusListener;
import com.kl.minttisdk.ble.callback.IBleScanCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Stethoscope;

/**
 * What an app does with the SDK, against the stand-in stethoscope: scan, connect, read the
 * device, listen for a few seconds, switch to diaphragm mode and disconnect. Run it with
 * mvn -q test -Dtest=StethoscopeExample [-Dbpm=72].
 */
@RunWith(RobolectricTestRunner.class)
public class StethoscopeExample {
    @Test
    public void listen() throws InterruptedException {
        Stethoscope stethoscope = Stethoscope.powerOn("C0:11:22:33:44:55", "Stethoscope", "V1.0.2");
        // Integer.getInteger reads the bpm system property and falls back to 72 when it is unset
        // or not a number.
        stethoscope.listenTo(Stethoscope.heartbeat(Integer.getInteger("bpm", 72), 24000));
        BluetoothAdapter.getDefaultAdapter().enable();

        BleManager ble = BleManager.getInstance();
        ble.init(RuntimeEnvironment.getApplication());
        // Released by onUpdateParamsSuccess; reads and notifications start only after it.
        CountDownLatch ready = new CountDownLatch(1);
        // Released by onDisConnected, so the stethoscope is powered off only after the link has
        // ended or the wait has run out.
        CountDownLatch disconnected = new CountDownLatch(1);
        ble.addConnectionListener(new IBleConnectStatusListener() {
            @Override
            public void onConnectSuccess(String device) {
                System.out.println("connected: " + device);
            }

            @Override
            public void onConnectFail(String device, int errorCode) {
                System.out.println("connect failed: " + device + ", code " + errorCode);
            }

            @Override
            public void onDisConnected(String device, boolean isActive, int errorCode) {
                System.out.println("disconnected: " + device + (isActive ? " by the app" : " by the device"));
                disconnected.countDown();
            }

            @Override
            public void onUpdateParamsSuccess() {
                ready.countDown();
            }

            @Override
            public void onUpdateParamsFail() {
                System.out.println("parameters not read");
            }
        });

        AtomicBoolean found = new AtomicBoolean();
        ble.startScan(new IBleScanCallback() {
            @Override
            public void onScanResult(BleDevice bleDevice) {
                // Only the first result connects, even if more arrive before stopScan takes
                // effect.
                if (found.compareAndSet(false, true)) {
                    System.out.println("device found: " + bleDevice.getMac());
                    ble.stopScan();
                    ble.connect(bleDevice);
                }
            }

            @Override
            public void onScanFailed(int reason) {
                System.out.println("scan failed: " + reason);
            }
        });
        // Scan, connect and parameter update share this one 10-second budget.
        if (!ready.await(10, TimeUnit.SECONDS)) {
            System.out.println("no stethoscope ready");
            return;
        }

        // These calls return at once, and their answers print as they arrive.
        ble.readFirmwareInfo(version -> System.out.println("firmware version: " + version));
        ble.readBattery(level -> System.out.println("battery: " + level + "%"));
        ble.notifyModeSwitch(mode -> System.out.println("mode: " + mode));
        AtomicInteger blocks = new AtomicInteger();
        // Only processed blocks are counted; raw speaker and mic blocks are ignored.
        ble.setAudioDataCallback(new IAudioDataCallback() {
            @Override
            public void onSpkData(short[] spkData) {
            }

            @Override
            public void onMicData(short[] micData) {
            }

            @Override
            public void onProcessData(short[] processData) {
                blocks.incrementAndGet();
            }

            @Override
            public void onHeartRate(int heartRate) {
                System.out.println("heart rate: " + heartRate + " bpm");
            }
        });
        // The callback is set before notifications start, so no block arrives without a receiver.
        ble.notifyAudioData();
        Thread.sleep(4000);
        // The mode is switched while audio is streaming, and the extra 500 ms lets the mode
        // notification and some audio in the new mode arrive.
        ble.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        Thread.sleep(500);
        ble.unNotifyAudioData();
        // The test suite expects each processed block to hold 800 samples.
        System.out.println("blocks processed: " + blocks.get() + " of 800 samples");
        ble.disconnect();
        // Waits up to 5 s; the result is ignored and the device is powered off either way.
        disconnected.await(5, TimeUnit.SECONDS);
        stethoscope.powerOff();
    }
}

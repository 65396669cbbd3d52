/*
 * Runs BleManager against the Stethoscope from the stubs package under Robolectric. It covers
 * adapter state and the enable and location prompts, scanning, connecting and the three ways a
 * link ends. It also covers the battery, firmware and echo-mode exchanges, request order, and the
 * audio stream with its packet layouts, loss detection and heart rate. Every SDK callback lands in
 * Events, which puts discrete events as text into a blocking queue and keeps audio blocks in
 * lists; tests wait on prefixes or block counts, with timeouts. The manager is a singleton, so
 * setUp and tearDown add and remove the listener, stop streams and scans, disconnect, and power
 * the device on and off around each test.
 */
package com.kl.minttisdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;
import com.kl.minttisdk.ble.callback.IAudioPacketLossListener;
import com.kl.minttisdk.ble.callback.IBleConnectStatusListener;
import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.ble.callback.IDeviceBatteryListener;
import com.kl.minttisdk.ble.callback.IFirmwareInfoCallback;
import com.kl.minttisdk.ble.callback.IModeSwitchListener;
import com.kl.minttisdk.ble.data.DecodeAudioData;
import com.kl.minttisdk.utils.ArrayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Stethoscope;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * A singleton, so its state and listeners outlive each test unless tearDown undoes them.
     */
    private final BleManager manager = BleManager.getInstance();
    private final Events events = new Events();
    private Context context;
    private Stethoscope stethoscope;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        manager.init(context);
        // Removed again in tearDown; otherwise earlier tests' Events objects would keep receiving
        // callbacks.
        manager.addConnectionListener(events);
        stethoscope = Stethoscope.powerOn(MAC, "Stethoscope", "V1.0.2");
    }

    @After
    public void tearDown() {
        // Audio and scanning stop and the link closes before the device powers off.
        manager.unNotifyAudioData();
        manager.stopScan();
        manager.disconnect();
        manager.removeConnectionListener(events);
        stethoscope.powerOff();
    }

    /**
     * Waits for the link and then for params, since the tests make requests only after params.
     */
    private void connect() throws InterruptedException {
        manager.connect(MAC);
        events.await("connected:" + MAC);
        events.await("params");
    }

    @Test
    public void bluetoothStateAndPrompts() {
        assertTrue(manager.isSupportBluetooth());
        assertTrue(manager.isBluetoothEnable());
        BluetoothAdapter.getDefaultAdapter().disable();
        manager.init(context);
        assertFalse(manager.isBluetoothEnable());
        // BLE support follows the package manager's FEATURE_BLUETOOTH_LE flag, which the
        // Robolectric shadow sets here.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(manager.isSupportBle());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.isSupportBle());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ResultFragment fragment = new ResultFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "prompt").commitNow();
        // The enable request starts from the fragment, and request code 7 must come back to the
        // fragment's onActivityResult.
        manager.openBluetooth(fragment, 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        // A result delivered to the activity is routed to the fragment that started the request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(7, fragment.requestCode);
        manager.openLocationSetting(fragment, 9);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(9, fragment.requestCode);
    }

    /**
     * Public and static with a default constructor, as the fragment manager requires to recreate
     * fragments.
     */
    public static class ResultFragment extends Fragment {
        int requestCode = -1;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    @Test
    public void scanFindsTheStethoscope() throws InterruptedException {
        manager.startScan(events);
        assertTrue(manager.isScanning());
        events.await("found:" + MAC);
        manager.stopScan();
        assertFalse(manager.isScanning());

        manager.startScan(events);
        // A scan failure is fed straight into BleScanner; it must be reported and must end
        // scanning.
        BleScanner.getInstance().onScanFailed(2);
        events.await("scanFailed:2");
        assertFalse(manager.isScanning());
    }

    @Test
    public void connectAndDisconnect() throws InterruptedException {
        manager.startScan(new IBleScanCallback() {
            @Override
            public void onScanResult(BleDevice bleDevice) {
                manager.stopScan();
                // Connects from inside the scan callback, right after stopScan.
                manager.connect(bleDevice);
            }

            @Override
            public void onScanFailed(int reason) {
            }
        });
        events.await("connected:" + MAC);
        events.await("params");
        assertTrue(manager.isConnected());
        assertEquals(MAC, manager.getBluetoothDevice().getAddress());
        manager.disconnect();
        // A link the app ended: isActive is true and the status is 0.
        assertEquals("disconnected:" + MAC + ":true:0", events.await("disconnected"));
        assertFalse(manager.isConnected());

        connect();
        stethoscope.dropLink();
        // A link the device ended: isActive is false, with the status 19 that the test expects.
        assertEquals("disconnected:" + MAC + ":false:19", events.await("disconnected"));

        stethoscope.powerOff();
        manager.connect(MAC);
        // The link never came up, so the failure arrives as connectFail with status 133 rather
        // than as a disconnect.
        assertEquals("connectFail:" + MAC + ":133", events.await("connectFail"));
    }

    @Test
    public void battery() throws InterruptedException {
        connect();
        manager.readBattery(events);
        // 90 is the level the test expects from a freshly powered device.
        assertEquals("battery:90", events.await("battery"));
        manager.notifyBattery(events);
        stethoscope.setBattery(55);
        assertEquals("battery:55", events.await("battery"));
        manager.unNotifyBattery();
        // Replies come in request order, so the firmware reply means the unsubscribe before it has
        // completed, and a later battery change must not be reported.
        manager.readFirmwareInfo(events);
        events.await("firmware");
        stethoscope.setBattery(40);
        events.assertNone("battery");
    }

    @Test
    public void firmwareVersion() throws InterruptedException {
        connect();
        manager.readFirmwareInfo(events);
        assertEquals("firmware:V1.0.2", events.await("firmware"));
    }

    @Test
    public void echoMode() throws InterruptedException {
        connect();
        manager.notifyModeSwitch(events);
        // 1 is MODE_DIAPHRAGM_ECHO's getMode value, and the change comes back through the mode
        // notification.
        manager.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        assertEquals("mode:MODE_DIAPHRAGM_ECHO", events.await("mode"));
        assertEquals(1, stethoscope.getMode());
        // A change made on the device side is reported too, here back to bell.
        stethoscope.pressModeButton();
        assertEquals("mode:MODE_BELL_ECHO", events.await("mode"));
    }

    /**
     * Two reads made at once wait in the queue, and both are answered in the order made.
     */
    @Test
    public void requestsAreQueuedInOrder() throws InterruptedException {
        connect();
        manager.readFirmwareInfo(events);
        manager.readBattery(events);
        // Replies follow the order of the calls: firmware first, then battery.
        assertEquals("firmware:V1.0.2", events.queue.poll(5, TimeUnit.SECONDS));
        assertEquals("battery:90", events.queue.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void audioStream() throws InterruptedException {
        short[] pcm = new short[6000];
        for (int i = 0; i < pcm.length; i++) {
            // A sawtooth stepping by 37 through [−10000, 9999], so any reordered or lost sample
            // would show.
            pcm[i] = (short) (i * 37 % 20000 - 10000);
        }
        stethoscope.listenTo(pcm);
        connect();
        manager.setAudioDataCallback(events);
        manager.setPacketLossListener(events);
        manager.notifyAudioData();
        events.awaitCount(events.processed, 3);
        // The first 100 mic blocks joined together must equal the start of the sound exactly.
        short[] heard = events.heard(100);
        assertArrayEquals(Arrays.copyOf(pcm, heard.length), heard);
        // 60 speaker samples per packet and 800 samples per processed block.
        assertEquals(60, events.spk.get(0).length);
        assertEquals(800, events.processed.get(0).length);
        events.assertNone("loss");

        // One skipped packet serial must give exactly one loss event.
        stethoscope.skipSerial();
        events.await("loss");
        events.assertNone("loss");

        manager.unNotifyAudioData();
        // 100 ms lets in-flight packets land; after that the count must not change for 200 ms.
        Thread.sleep(100);
        int packets = events.mic.size();
        Thread.sleep(200);
        assertEquals(packets, events.mic.size());
    }

    /**
     * A restarted stream's first reading is of its own sound, though the last one stopped late in a
     * window.
     */
    @Test
    public void heartRate() throws InterruptedException {
        short[] tone = new short[8000];
        for (int i = 0; i < tone.length; i++) {
            // Repeats every 4 samples: 0, 8000, 0, −8000.
            tone[i] = (short) (8000 * Math.sin(Math.PI * i / 2));
        }
        stethoscope.listenTo(tone);
        connect();
        manager.setAudioDataCallback(events);
        manager.notifyAudioData();
        events.await("hr", 10);
        Thread.sleep(2500);
        manager.unNotifyAudioData();
        // 480000 is 60 s of samples at 8 kHz, so 480000/72 = 6666 samples per beat, six beats in
        // all.
        stethoscope.listenTo(Stethoscope.heartbeat(72, 480000 / 72 * 6));
        manager.notifyAudioData();
        int bpm = Integer.parseInt(events.await("hr", 10).substring(3));
        assertEquals(72, bpm, 3);
        long end = System.currentTimeMillis() + 2000;
        // Polls for up to 2 s until the device's heart rate matches the reading the app received.
        while (stethoscope.getHeartRate() != bpm && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(bpm, stethoscope.getHeartRate());
    }

    /**
     * The 150-, 180- and 508-byte layouts split into the right mic and speaker samples.
     */
    @Test
    public void packetLayouts() throws InterruptedException {
        connect();
        manager.setAudioDataCallback(events);
        manager.notifyAudioData();
        // Waits until the stream is running before packets are injected.
        events.awaitCount(events.mic, 1);

        byte[] spk = new byte[30];
        byte[] mic = new byte[120];
        Arrays.fill(spk, (byte) 0x35);
        for (int i = 0; i < mic.length; i++) {
            mic[i] = (byte) (i + 1);
        }
        // 150 bytes: 30 ADPCM speaker bytes (60 samples), then 120 raw mic bytes (60 samples).
        stethoscope.sendAudioPacket(concat(new byte[0], spk, mic));
        assertContains(events.mic, ArrayUtils.byte2ShortArray(mic));
        // The expected samples come from a fresh decoder, so each packet's ADPCM must decode from
        // predictor 0 and step index 0.
        assertContains(events.spk, new DecodeAudioData().decodeData(spk));

        byte[] adpcm = new byte[90];
        Arrays.fill(adpcm, (byte) 0x12);
        // 180 bytes: 90 ADPCM mic bytes come first and give 180 samples.
        stethoscope.sendAudioPacket(concat(new byte[0], adpcm, new byte[90]));
        assertContains(events.mic, new DecodeAudioData().decodeData(adpcm));

        byte[] raw = new byte[400];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (i * 7);
        }
        // 508 bytes: 8 leading bytes, 400 raw mic bytes (200 samples), then 100 more bytes.
        stethoscope.sendAudioPacket(concat(new byte[8], raw, new byte[100]));
        assertContains(events.mic, ArrayUtils.byte2ShortArray(raw));
        events.awaitCount(events.spk, 1);
    }

    private static byte[] concat(byte[] first, byte[] second, byte[] third) {
        byte[] all = Arrays.copyOf(first, first.length + second.length + third.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        System.arraycopy(third, 0, all, first.length + second.length, third.length);
        return all;
    }

    private static void assertContains(List<short[]> heard, short[] expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Iterating a synchronizedList needs its lock held.
            synchronized (heard) {
                for (short[] samples : heard) {
                    if (Arrays.equals(samples, expected)) {
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("not heard: " + Arrays.toString(expected));
    }

    /**
     * Records what the SDK reports: events as text in order, audio blocks as they come.
     */
    static class Events implements IBleConnectStatusListener, IBleScanCallback, IAudioDataCallback,
            IAudioPacketLossListener, IDeviceBatteryListener, IFirmwareInfoCallback, IModeSwitchListener {
        /**
         * Text events in arrival order; await consumes and discards the events before the one it
         * returns.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        final List<short[]> mic = Collections.synchronizedList(new ArrayList<>());
        final List<short[]> spk = Collections.synchronizedList(new ArrayList<>());
        final List<short[]> processed = Collections.synchronizedList(new ArrayList<>());

        String await(String prefix) throws InterruptedException {
            return await(prefix, 5);
        }

        String await(String prefix, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            String event;
            // Polls with the time left, and once that reaches zero, poll returns null at once and
            // the wait fails.
            while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            fail("no " + prefix);
            return null;
        }

        void assertNone(String prefix) throws InterruptedException {
            String event;
            // Drains events until 300 ms pass without one, failing on any match; other events are
            // consumed too.
            while ((event = queue.poll(300, TimeUnit.MILLISECONDS)) != null) {
                assertFalse(event, event.startsWith(prefix));
            }
        }

        /**
         * Checks every 10 ms for up to 5 s.
         */
        void awaitCount(List<short[]> blocks, int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (blocks.size() < count && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(blocks.size() >= count);
        }

        short[] heard(int packets) throws InterruptedException {
            awaitCount(mic, packets);
            // Joins the first packets mic blocks in arrival order.
            short[] all = new short[0];
            for (int i = 0; i < packets; i++) {
                short[] samples = mic.get(i);
                all = Arrays.copyOf(all, all.length + samples.length);
                System.arraycopy(samples, 0, all, all.length - samples.length, samples.length);
            }
            return all;
        }

        @Override
        public void onConnectSuccess(String device) {
            queue.add("connected:" + device);
        }

        @Override
        public void onConnectFail(String device, int errorCode) {
            queue.add("connectFail:" + device + ":" + errorCode);
        }

        @Override
        public void onDisConnected(String device, boolean isActive, int errorCode) {
            queue.add("disconnected:" + device + ":" + isActive + ":" + errorCode);
        }

        @Override
        public void onUpdateParamsSuccess() {
            queue.add("params");
        }

        @Override
        public void onUpdateParamsFail() {
            queue.add("paramsFail");
        }

        @Override
        public void onScanResult(BleDevice bleDevice) {
            queue.add("found:" + bleDevice.getMac());
        }

        @Override
        public void onScanFailed(int reason) {
            queue.add("scanFailed:" + reason);
        }

        @Override
        public void onSpkData(short[] spkData) {
            spk.add(spkData);
        }

        @Override
        public void onMicData(short[] micData) {
            mic.add(micData);
        }

        @Override
        public void onProcessData(short[] processData) {
            // Stores a copy, so later writes to the passed array cannot change what was recorded.
            processed.add(processData.clone());
        }

        @Override
        public void onHeartRate(int heartRate) {
            queue.add("hr:" + heartRate);
        }

        @Override
        public void onPacketLoss() {
            queue.add("loss");
        }

        @Override
        public void onBattery(int curBattery) {
            queue.add("battery:" + curBattery);
        }

        @Override
        public void onFirmwareInfo(String firmVer) {
            queue.add("firmware:" + firmVer);
        }

        @Override
        public void onModeSwitch(EchoMode mode) {
            queue.add("mode:" + mode);
        }
    }
}

package com.kl.minttisdk.ble.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.kl.minttisdk.ble.BleManager;
import com.kl.minttisdk.ble.callback.IUpgradeFirmListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.Stethoscope;

@RunWith(RobolectricTestRunner.class)
public class MinttiDfuManagerTest {
    private static final String MAC = "C0:11:22:33:44:66";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * 141 init bytes and a 10000-byte image; the seeded Random makes both the same on every run.
     */
    private final byte[] initPacket = new byte[141];
    private final byte[] image = new byte[10000];
    private final Progress progress = new Progress();
    private Context context;
    private Stethoscope stethoscope;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        BleManager.getInstance().init(context);
        Random random = new Random(3);
        random.nextBytes(initPacket);
        random.nextBytes(image);
        Files.write(new File(folder.getRoot(), "app.dat").toPath(), initPacket);
        Files.write(new File(folder.getRoot(), "app.bin").toPath(), image);
    }

    @After
    public void tearDown() {
        if (stethoscope != null) {
            // Drops the device's link and stops its radio thread, so nothing from this test
            // reaches the next one.
            stethoscope.powerOff();
        }
    }

    private MinttiDfuManager startUpdate() {
        MinttiDfuManager manager = new MinttiDfuManager(context, MAC, folder.getRoot().getPath());
        manager.setUpgradeFirmListener(progress);
        return manager;
    }

    private void awaitNormalMode() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (stethoscope.isDfuMode() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(stethoscope.isDfuMode());
    }

    @Test
    public void updateSendsTheFolderToTheDevice() throws InterruptedException {
        stethoscope = Stethoscope.powerOn(MAC, "Stethoscope", "V1.0.2");
        startUpdate().scanAndConnect();
        assertTrue(progress.over.await(30, TimeUnit.SECONDS));
        // max:10000 is the image length in bytes; the last progress value must match it, and each
        // value must exceed the one before.
        assertEquals(Arrays.asList("enterDfu", "max:10000", "sendInitPkg", "sendFirmware", "updateSuccess", "transferOver"), progress.stages);
        for (int i = 1; i < progress.sent.size(); i++) {
            assertTrue(progress.sent.get(i) > progress.sent.get(i - 1));
        }
        assertEquals(10000, (int) progress.sent.get(progress.sent.size() - 1));
        awaitNormalMode();
        assertArrayEquals(initPacket, stethoscope.getInitPacket());
        assertArrayEquals(image, stethoscope.getImage());
    }

    @Test
    public void cancellingStopsTheTransfer() throws InterruptedException {
        stethoscope = Stethoscope.powerOn(MAC, "Stethoscope", "V1.0.2");
        MinttiDfuManager manager = startUpdate();
        // At the first report of 2000 or more bytes, the listener calls setCancel(true) on this
        // manager.
        progress.cancelAt = 2000;
        progress.manager = manager;
        manager.scanAndConnect();
        assertTrue(progress.over.await(30, TimeUnit.SECONDS));
        assertFalse(progress.stages.contains("updateSuccess"));
        assertTrue(progress.sent.get(progress.sent.size() - 1) < 10000);

        // A second run on the same device checks two things: a fresh update can start after the
        // cancelled one, and disconnect() after 100 progress reports also ends a run with
        // transferOver and no success.
        Progress second = new Progress();
        manager = startUpdate();
        manager.setUpgradeFirmListener(second);
        manager.scanAndConnect();
        long end = System.currentTimeMillis() + 10000;
        while (second.sent.size() < 100 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        manager.disconnect();
        assertTrue(second.over.await(30, TimeUnit.SECONDS));
        assertFalse(second.stages.contains("updateSuccess"));
    }

    @Test
    public void recoverResetsADeviceLeftInDfuMode() throws InterruptedException {
        stethoscope = Stethoscope.powerOnInDfu(MAC, "Stethoscope");
        MinttiDfuManager manager = startUpdate();
        // The device is already in its bootloader; with recover set, the run reports only
        // transferOver and the device comes back in normal mode.
        manager.setRecover(true);
        manager.scanAndConnect();
        assertTrue(progress.over.await(30, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("transferOver"), progress.stages);
        awaitNormalMode();
    }

    /**
     * The device lost the image's last packet, or holds an earlier run's whole init packet
     * unexecuted: the update resends the packet or executes the init packet, and succeeds.
     */
    @Test
    public void updateCompletesWhatTheDeviceLacks() throws InterruptedException {
        stethoscope = Stethoscope.powerOnInDfu(MAC, "Stethoscope");
        // The init packet is written into the device's buffer without an execute, and the packet
        // at image offset 9980 is dropped. 9980 lies in the last object (8192 to 10000 with
        // 4096-byte objects), so the image stays short until that packet is sent again.
        stethoscope.holdInitPacket(initPacket);
        stethoscope.losePacketAt(9980);
        assertTrue(stagesOfAnUpdate().contains("updateSuccess"));
        awaitNormalMode();
        assertArrayEquals(initPacket, stethoscope.getInitPacket());
        assertArrayEquals(image, stethoscope.getImage());
    }

    /**
     * A refused reset into the bootloader, refused notifications in it, and a folder without its
     * init packet each end the update with transferOver.
     */
    @Test
    public void failuresEndTheUpdate() throws InterruptedException {
        stethoscope = Stethoscope.powerOn(MAC, "Stethoscope", "V1.0.2");
        // The DFU_ENABLE indication cannot be turned on, so the reset into the bootloader never
        // comes and the run ends right after enterDfu.
        stethoscope.refuseNotifications();
        assertEquals(Arrays.asList("enterDfu", "transferOver"), stagesOfAnUpdate());

        stethoscope = Stethoscope.powerOnInDfu(MAC, "Stethoscope");
        stethoscope.refuseNotifications();
        // In the bootloader the control point's notifications never arrive, so the run stops once
        // it has started on the init packet.
        assertEquals(Arrays.asList("max:10000", "sendInitPkg", "transferOver"), stagesOfAnUpdate());

        stethoscope = Stethoscope.powerOnInDfu(MAC, "Stethoscope");
        assertTrue(new File(folder.getRoot(), "app.dat").delete());
        assertEquals(Collections.singletonList("transferOver"), stagesOfAnUpdate());
    }

    private List<String> stagesOfAnUpdate() throws InterruptedException {
        // A fresh listener per run, so stages from an earlier run in the same test do not mix in.
        Progress progress = new Progress();
        MinttiDfuManager manager = startUpdate();
        manager.setUpgradeFirmListener(progress);
        manager.scanAndConnect();
        assertTrue(progress.over.await(30, TimeUnit.SECONDS));
        return progress.stages;
    }

    @Test
    public void progressCountsObjectsAndTheirBoundaries() {
        DfuProgressInfo info = new DfuProgressInfo(10000);
        // With 10000 bytes split into 4096-byte objects, the objects start at 0, 4096 and 8192.
        info.setMaxObjectSizeInBytes(4096);
        assertTrue(info.isObjectComplete());
        assertEquals(4096, info.getAvailableObjectSizeIsBytes());
        info.setBytesSent(4096);
        assertTrue(info.isObjectComplete());
        assertEquals(4096, info.getAvailableObjectSizeIsBytes());
        // 4116 bytes sent is 20 into the second object, so 4096 - 20 = 4076 of it is left.
        info.addBytesSent(20);
        assertFalse(info.isObjectComplete());
        assertEquals(4076, info.getAvailableObjectSizeIsBytes());
        // At 8292 sent, the third object has 3996 bytes of room, but only 10000 - 8292 = 1708
        // bytes of image remain, and the smaller value is returned.
        info.setBytesSent(8192 + 100);
        assertEquals(1708, info.getAvailableObjectSizeIsBytes());
        info.setBytesSent(10000);
        assertTrue(info.isComplete());
        assertEquals(0, info.getAvailableObjectSizeIsBytes());
    }

    static class Progress implements IUpgradeFirmListener {
        /**
         * Synchronized lists, since the test thread reads them while the update is still
         * reporting.
         */
        final List<String> stages = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> sent = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch over = new CountDownLatch(1);
        int cancelAt = Integer.MAX_VALUE;
        MinttiDfuManager manager;

        @Override
        public void curProgress(int curProgress) {
            sent.add(curProgress);
            // manager must be set whenever cancelAt is lowered; with the default Integer.MAX_VALUE
            // this never fires.
            if (curProgress >= cancelAt) {
                manager.setCancel(true);
            }
        }

        @Override
        public void maxProgress(int maxProgress) {
            stages.add("max:" + maxProgress);
        }

        @Override
        public void enterDfu() {
            stages.add("enterDfu");
        }

        @Override
        public void sendInitPkg() {
            stages.add("sendInitPkg");
        }

        @Override
        public void sendFirmware() {
            stages.add("sendFirmware");
        }

        @Override
        public void updateSuccess() {
            stages.add("updateSuccess");
        }

        @Override
        public void transferOver() {
            stages.add("transferOver");
            over.countDown();
        }
    }
}

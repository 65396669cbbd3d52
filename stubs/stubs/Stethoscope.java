package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

/**
 * A stand-in for the stethoscope, not the device itself: it plays one on Robolectric's Bluetooth
 * so that the SDK's code runs here. It answers from its own state and streams the PCM it is given;
 * it computes nothing for the SDK. ShadowStethoscopeGatt hands it the SDK's GATT calls, and it
 * answers each on one thread of its own, after a link's latency, in order.
 *
 * In DFU mode it is the bootloader's side of the update: a data object smaller than the largest
 * one completes the image, and the device then reboots into normal mode holding it.
 */
public class Stethoscope {
    public static final UUID AUDIO = uuid16(0x0003);
    public static final UUID PARAMETERS = uuid16(0x0004);
    public static final UUID HEART_RATE = uuid16(0x0005);
    public static final UUID DFU_ENABLE = uuid16(0x0006);
    public static final UUID FIRMWARE = uuid16(0x0007);
    public static final UUID MODE = uuid16(0x0008);
    public static final UUID BATTERY = uuid16(0x2a19);
    public static final UUID DFU_CONTROL = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    public static final UUID DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final UUID CLIENT_CONFIG = uuid16(0x2902);
    private static final int SAMPLE_RATE = 8000;
    private static final int PACKET_SAMPLES = 60;
    private static final int STATUS_LINK_LOST = 8;
    private static final int STATUS_REMOTE_CLOSED = 19;
    private static final int STATUS_CONNECT_FAILED = 133;
    private static final int REBOOT_MS = 200;
    private static final int[] MAX_OBJECT_SIZE = {0, 256, 4096};

    private static final Map<String, Stethoscope> DEVICES = new ConcurrentHashMap<>();

    private final BluetoothDevice device;
    private final byte[] advertisement;
    private final ScheduledExecutorService stack = Executors.newSingleThreadScheduledExecutor(Stethoscope::daemon);
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(Stethoscope::daemon);
    private volatile boolean powered = true;
    private volatile boolean dfuMode;
    private volatile BluetoothGatt link;
    private volatile BluetoothGattCallback callback;
    private volatile List<BluetoothGattService> services = Collections.emptyList();
    private final Set<UUID> enabled = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean busy = new AtomicBoolean();

    private volatile int battery = 90;
    private volatile int mode = 0;
    private volatile int heartRate = -1;
    private final String firmwareVersion;
    private volatile short[] chestPiece = new short[PACKET_SAMPLES];
    private int pcmPosition;
    private int serial;
    private volatile boolean skipSerial;
    private volatile boolean refuseNotifications;
    private volatile int lostPacketAt = -1;
    private ScheduledFuture<?> stream;

    private final ByteArrayOutputStream[] objects = {null, new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private int objectType = 1;
    private int objectStart;
    private int packetReceipt;
    private int packetsSinceReceipt;
    private byte[] initPacket;
    private byte[] image;

    private Stethoscope(String mac, String name, String firmwareVersion, boolean dfuMode) {
        this.firmwareVersion = firmwareVersion;
        this.dfuMode = dfuMode;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        advertisement = new byte[nameBytes.length + 2];
        advertisement[0] = (byte) (nameBytes.length + 1);
        advertisement[1] = 0x09; //complete local name
        System.arraycopy(nameBytes, 0, advertisement, 2, nameBytes.length);
        radio.scheduleWithFixedDelay(this::advertise, 0, 5, TimeUnit.MILLISECONDS);
    }

    public static Stethoscope powerOn(String mac, String name, String firmwareVersion) {
        return register(new Stethoscope(mac, name, firmwareVersion, false));
    }

    /**
     * A device that an interrupted update left in its bootloader.
     */
    public static Stethoscope powerOnInDfu(String mac, String name) {
        return register(new Stethoscope(mac, name, "", true));
    }

    private static Stethoscope register(Stethoscope stethoscope) {
        Stethoscope old = DEVICES.put(stethoscope.device.getAddress(), stethoscope);
        if (old != null) {
            old.powerOff();
        }
        return stethoscope;
    }

    static Stethoscope at(String mac) {
        return DEVICES.get(mac);
    }

    public void powerOff() {
        powered = false;
        post(() -> drop(STATUS_LINK_LOST));
        radio.shutdownNow();
    }

    //region what a person does to the device
    public void listenTo(short[] pcm) {
        chestPiece = pcm;
    }

    public void setBattery(int level) {
        battery = level;
        notifyValue(BATTERY, new byte[]{(byte) level});
    }

    public void pressModeButton() {
        switchMode(1 - mode);
    }

    public void dropLink() {
        post(() -> drop(STATUS_REMOTE_CLOSED));
    }

    public void skipSerial() {
        skipSerial = true;
    }

    /**
     * Answers every later descriptor write with an error, so nothing is notified.
     */
    public void refuseNotifications() {
        refuseNotifications = true;
    }

    /**
     * The radio loses the firmware packet that starts at this offset of the image.
     */
    public void losePacketAt(int offset) {
        lostPacketAt = offset;
    }

    /**
     * An init packet that an earlier update sent in full but did not execute.
     */
    public void holdInitPacket(byte[] data) {
        objects[1].write(data, 0, data.length);
    }

    public void sendAudioPacket(byte[] packet) {
        notifyValue(AUDIO, packet);
    }

    public int getMode() {
        return mode;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public boolean isDfuMode() {
        return dfuMode;
    }

    public byte[] getInitPacket() {
        return initPacket;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * PCM of a heartbeat: at each beat a louder first sound and, 0.3 s later, a softer second one.
     */
    public static short[] heartbeat(int bpm, int samples) {
        short[] pcm = new short[samples];
        int period = SAMPLE_RATE * 60 / bpm;
        for (int i = 0; i < samples; i++) {
            int t = i % period;
            double sound = t < 800 ? Math.sin(Math.PI * t / 800) * Math.sin(2 * Math.PI * 50 * t / SAMPLE_RATE) : 0;
            int t2 = t - 2400;
            if (t2 >= 0 && t2 < 640) {
                sound += 0.6 * Math.sin(Math.PI * t2 / 640) * Math.sin(2 * Math.PI * 70 * t2 / SAMPLE_RATE);
            }
            pcm[i] = (short) (8000 * sound);
        }
        return pcm;
    }
    //endregion

    //region the GATT server, called through ShadowStethoscopeGatt
    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattCallback gattCallback = ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
        post(() -> {
            if (!powered || link != null) {
                gattCallback.onConnectionStateChange(gatt, STATUS_CONNECT_FAILED, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            link = gatt;
            callback = gattCallback;
            services = dfuMode ? dfuServices() : normalServices();
            gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    boolean discoverServices(BluetoothGatt gatt) {
        return post(gatt, () -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
    }

    List<BluetoothGattService> getServices(BluetoothGatt gatt) {
        return gatt == link ? services : Collections.<BluetoothGattService>emptyList();
    }

    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return request(gatt, () -> {
            byte[] value = readValue(characteristic.getUuid());
            characteristic.setValue(value);
            // Any characteristic other than parameters, firmware and battery reads as empty and is
            // answered with GATT_READ_NOT_PERMITTED.
            callback.onCharacteristicRead(gatt, characteristic, value, value.length > 0 ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
        });
    }

    boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return request(gatt, () -> {
            // Every write is answered with GATT_SUCCESS before it is acted on, whatever the
            // characteristic's properties.
            callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            onWritten(characteristic.getUuid(), value);
        });
    }

    boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        UUID uuid = descriptor.getCharacteristic().getUuid();
        boolean enable = value != null && value.length > 0 && value[0] != 0;
        return request(gatt, () -> {
            if (refuseNotifications) {
                callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                return;
            }
            if (enable) {
                enabled.add(uuid);
            } else {
                enabled.remove(uuid);
            }
            callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            if (uuid.equals(AUDIO)) {
                streamAudio(enable);
            }
        });
    }

    boolean disconnect(BluetoothGatt gatt) {
        return post(gatt, () -> drop(BluetoothGatt.GATT_SUCCESS));
    }
    //endregion

    private byte[] readValue(UUID uuid) {
        if (uuid.equals(PARAMETERS)) {
            // A fixed value, whatever the device's state.
            return "ok".getBytes(StandardCharsets.US_ASCII);
        } else if (uuid.equals(FIRMWARE)) {
            return firmwareVersion.getBytes(StandardCharsets.US_ASCII);
        } else if (uuid.equals(BATTERY)) {
            return new byte[]{(byte) battery};
        }
        return new byte[0];
    }

    private void onWritten(UUID uuid, byte[] value) {
        if (uuid.equals(MODE)) {
            switchMode(value[0]);
        } else if (uuid.equals(HEART_RATE)) {
            // The written heart rate, little-endian, is only stored for getHeartRate; nothing is
            // notified.
            heartRate = (value[0] & 0xff) | (value[1] & 0xff) << 8;
        } else if (uuid.equals(DFU_ENABLE) && value[0] == 0x78 && enabled.contains(DFU_ENABLE)) {
            notifyValue(DFU_ENABLE, new byte[]{0x20, 0x78, 0x01});
            rebootLater(true);
        } else if (uuid.equals(DFU_CONTROL)) {
            controlPoint(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
        } else if (uuid.equals(DFU_PACKET)) {
            // The lost packet is dropped once, when the image buffer reaches that offset; a resend
            // of it is then kept.
            if (objectType == 2 && objects[2].size() == lostPacketAt) {
                lostPacketAt = -1;
                return;
            }
            objects[objectType].write(value, 0, value.length);
            if (packetReceipt > 0 && ++packetsSinceReceipt == packetReceipt) {
                packetsSinceReceipt = 0;
                respond(0x03, checksum(objectType));
            }
        }
    }

    private void switchMode(int newMode) {
        mode = newMode;
        notifyValue(MODE, new byte[]{(byte) newMode});
    }

    /**
     * The bootloader's control point: each request is answered by 60 op status [payload].
     */
    private void controlPoint(ByteBuffer request) {
        int op = request.get() & 0xff;
        switch (op) {
            case 0x06: //select
                int type = request.get();
                ByteBuffer info = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                info.putInt(MAX_OBJECT_SIZE[type]).put(checksum(type));
                respond(op, info.array());
                break;
            case 0x01: //create
                objectType = request.get();
                if (objectType == 2 && initPacket == null) { //no init packet executed
                    notifyValue(DFU_CONTROL, new byte[]{0x60, (byte) op, 0x08});
                    break;
                }
                int size = request.getInt();
                ByteArrayOutputStream received = objects[objectType];
                // Creating an image object keeps only the bytes of objects already executed (up to
                // objectStart), so a partly sent object is dropped; creating an init packet object
                // starts it empty.
                byte[] kept = objectType == 1 ? new byte[0] : Arrays.copyOf(received.toByteArray(), objectStart);
                received.reset();
                received.write(kept, 0, kept.length);
                packetsSinceReceipt = 0;
                respond(op, new byte[0]);
                break;
            case 0x02: //packet receipt notifications
                packetReceipt = request.getShort() & 0xffff;
                respond(op, new byte[0]);
                break;
            case 0x03: //checksum
                respond(op, checksum(objectType));
                break;
            case 0x04: //execute
                respond(op, new byte[0]);
                byte[] data = objects[objectType].toByteArray();
                if (objectType == 1) {
                    initPacket = data;
                } else {
                    boolean last = data.length - objectStart < MAX_OBJECT_SIZE[2];
                    objectStart = data.length;
                    if (last) {
                        image = data;
                        rebootLater(false);
                    }
                }
                break;
            case 0x67: //reset
                respond(op, new byte[0]);
                rebootLater(false);
                break;
            default:
                notifyValue(DFU_CONTROL, new byte[]{0x60, (byte) op, 0x02});
        }
    }

    private byte[] checksum(int type) {
        byte[] data = objects[type].toByteArray();
        CRC32 crc = new CRC32();
        crc.update(data);
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).putInt((int) crc.getValue()).array();
    }

    private void respond(int op, byte[] payload) {
        byte[] response = new byte[3 + payload.length];
        response[0] = 0x60;
        response[1] = (byte) op;
        response[2] = 0x01;
        System.arraycopy(payload, 0, response, 3, payload.length);
        notifyValue(DFU_CONTROL, response);
    }

    /**
     * The device answers first and drops the link only when it restarts, a while later.
     */
    private void rebootLater(boolean intoDfu) {
        stack.schedule(() -> reboot(intoDfu), REBOOT_MS, TimeUnit.MILLISECONDS);
    }

    private void reboot(boolean intoDfu) {
        dfuMode = intoDfu;
        objects[1].reset();
        objects[2].reset();
        objectStart = 0;
        drop(STATUS_REMOTE_CLOSED);
    }

    private void drop(int status) {
        BluetoothGatt gatt = link;
        if (gatt == null) {
            return;
        }
        link = null;
        busy.set(false);
        enabled.clear();
        streamAudio(false);
        callback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private synchronized void streamAudio(boolean on) {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
        if (on) {
            serial = 0;
            stream = radio.scheduleAtFixedRate(this::nextAudioPacket, 0, 1000000 * PACKET_SAMPLES / SAMPLE_RATE, TimeUnit.MICROSECONDS);
        }
    }

    /**
     * 158 bytes: byte 2 the serial, bytes 8..37 speaker ADPCM (silence), bytes 38..157 the next
     * 60 mic samples, little-endian.
     */
    private void nextAudioPacket() {
        byte[] packet = new byte[158];
        if (skipSerial) {
            skipSerial = false;
            serial = (serial + 1) & 0xff;
        }
        packet[2] = (byte) serial;
        serial = (serial + 1) & 0xff;
        short[] pcm = chestPiece;
        ByteBuffer mic = ByteBuffer.wrap(packet, 38, 120).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < PACKET_SAMPLES; i++) {
            pcmPosition = pcmPosition % pcm.length;
            mic.putShort(pcm[pcmPosition++]);
        }
        notifyValue(AUDIO, packet);
    }

    private void notifyValue(UUID uuid, byte[] value) {
        post(() -> {
            BluetoothGatt gatt = link;
            BluetoothGattCharacteristic characteristic = find(uuid);
            if (gatt != null && characteristic != null && enabled.contains(uuid)) {
                characteristic.setValue(value);
                callback.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    /**
     * While powered and not connected, every active scan of the phone hears the device.
     */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (!powered || link != null || scanner == null) {
            return;
        }
        List<ScanCallback> scans;
        try {
            scans = new ArrayList<>(((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return; //a scan started or stopped meanwhile: the next round hears it
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, System.nanoTime());
        for (ScanCallback scan : scans) {
            post(() -> scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Like Android, the link takes one read or write at a time and refuses another meanwhile.
     */
    private boolean request(BluetoothGatt gatt, Runnable answer) {
        if (gatt != link || !busy.compareAndSet(false, true)) {
            return false;
        }
        return post(() -> {
            busy.set(false);
            answer.run();
        });
    }

    private boolean post(BluetoothGatt gatt, Runnable answer) {
        if (gatt != link) {
            return false;
        }
        return post(answer);
    }

    private boolean post(Runnable answer) {
        stack.schedule(answer, 1, TimeUnit.MILLISECONDS);
        return true;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stethoscope");
        thread.setDaemon(true);
        return thread;
    }

    private static List<BluetoothGattService> normalServices() {
        BluetoothGattService audio = new BluetoothGattService(uuid16(0x0001), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        audio.addCharacteristic(characteristic(AUDIO, notify));
        audio.addCharacteristic(characteristic(PARAMETERS, read));
        audio.addCharacteristic(characteristic(HEART_RATE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        audio.addCharacteristic(characteristic(DFU_ENABLE, write | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        audio.addCharacteristic(characteristic(FIRMWARE, read));
        audio.addCharacteristic(characteristic(MODE, write | notify));
        BluetoothGattService battery = new BluetoothGattService(uuid16(0x180f), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BATTERY, read | notify));
        return Arrays.asList(audio, battery);
    }

    private static List<BluetoothGattService> dfuServices() {
        BluetoothGattService dfu = new BluetoothGattService(uuid16(0xfe59), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(characteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        dfu.addCharacteristic(characteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        return Collections.singletonList(dfu);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, 0));
        }
        return characteristic;
    }

    private static UUID uuid16(int uuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid));
    }
}

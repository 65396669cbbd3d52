/*
 * Updates the firmware of one BLE device, found by its MAC address, from a folder holding an image
 * file and an init packet file. scanAndConnect finds and connects the device. onServicesDiscovered
 * then takes one of two paths on a worker thread: a device in normal mode is asked to reboot into
 * its bootloader and is scanned for again, while a device showing the control point and packet
 * characteristics gets SendInitPacket and then SendFirmware. Worker threads block on mLock in
 * while loops over shared flags (mRequestCompleted, mReceivedData, mConnect, mError, mCancel), and
 * the GATT callbacks set those flags and call notifyAllLock. Each control step writes an op code,
 * waits for the write callback, then waits for the notification that answers it; progress and
 * outcome go to an IUpgradeFirmListener that must be set before connecting.
 */
package com.kl.minttisdk.ble.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kl.minttisdk.ble.BleDevice;
import com.kl.minttisdk.ble.BleManager;
import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.ble.callback.IUpgradeFirmListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * One instance serves one device and one firmware folder. Its fields carry state across the
 * reboot-and-reconnect cycle, and scanAndConnect hands the same mGattCallback to both connections.
 */
public class MinttiDfuManager {

    /**
     * Whole init packet, read from the dat file before SendInitPacket runs; SendInitPacket cuts it
     * into 20-byte writes and compares its CRC with the device's.
     */
    byte[] mInitPacket;
    /**
     * Set once the scan sees the target MAC, so repeated scan results for that device open only
     * one GATT connection; scanAndConnect clears it before each new scan.
     */
    private boolean isScanTargetDevice = false;

    /**
     * Call this before scanAndConnect: the worker threads and the write callback call the listener
     * without a null check.
     */
    public void setUpgradeFirmListener(IUpgradeFirmListener listener){
        this.mUpgradeFirmListener = listener;
    }
    private IUpgradeFirmListener mUpgradeFirmListener;
    /**
     * When set, a device found in normal mode is only disconnected and reported as recovered, and
     * a device found in DFU mode is sent the reset op code instead of new firmware; the DFU-mode
     * path clears it once used.
     */
    private boolean mRecover;

    public boolean isRecover() {
        return mRecover;
    }

    /**
     * 恢复固件
     * @param recover
     */
    public void setRecover(boolean recover) {
        mRecover = recover;
    }

    public boolean isCancel() {
        return mCancel;
    }

    /**
     * 取消升级
     * @param cancel
     */
    public void setCancel(boolean cancel) {
        // Wait loops that test mCancel end at their next wake-up, and the scan callback stops
        // scanning; setting it here does not wake a waiting thread by itself.
        mCancel = cancel;
    }

    /**
     * Object types placed after the select and create op codes: 1 for the command object that
     * holds the init packet, 2 for the data objects that hold the firmware image.
     */
    private static final int OBJECT_COMMAND = 0x01;
    private static final int OBJECT_DATA = 0x02;

    /**
     * Byte 0 of a notification: 0x60 marks a reply to an op code written to the control point,
     * with the request op code in byte 1 and the status in byte 2; 0x20 marks the reply that
     * ResetDeviceForDfu checks after its write to the enable characteristic.
     */
    private static final int OP_CODE_RESPONSE_CODE_KEY = 0x60;
    private static final int CHANGE_MODE_RESPONSE_CODE_KEY = 0x20;
    private static final int OP_CODE_CREATE_KEY = 0x01;
    private static final int OP_CODE_PACKET_RECEIPT_NOTIF_REQ_KEY = 0x02;
    private static final int OP_CODE_CALCULATE_CHECKSUM_KEY = 0x03;
    private static final int OP_CODE_EXECUTE_KEY = 0x04;
    private static final int OP_CODE_SELECT_OBJECT_KEY = 0x06;
    private static final int OP_CODE_RESET_DEVICE_KEY = 0x67;
    /**
     * Op code templates. The create, receipt-notification and select arrays are static and shared;
     * SetObjectSize, SetNumberOfPackets and SelectObject overwrite their parameter bytes in place
     * before each write.
     */
    private static final byte[] OP_CODE_CREATE_COMMAND = new byte[]{OP_CODE_CREATE_KEY, OBJECT_COMMAND, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] OP_CODE_CREATE_DATA = new byte[]{OP_CODE_CREATE_KEY, OBJECT_DATA, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] OP_CODE_PACKET_RECEIPT_NOTIF_REQ = new byte[]{OP_CODE_PACKET_RECEIPT_NOTIF_REQ_KEY, 0x00, 0x00};
    private static final byte[] OP_CODE_CALCULATE_CHECKSUM = new byte[]{OP_CODE_CALCULATE_CHECKSUM_KEY};
    private static final byte[] OP_CODE_EXECUTE = new byte[]{OP_CODE_EXECUTE_KEY};
    private static final byte[] OP_CODE_SELECT_OBJECT = new byte[]{OP_CODE_SELECT_OBJECT_KEY, 0x00};
    private static final byte[] OP_CODE_RESET_DEVICE = new byte[]{OP_CODE_RESET_DEVICE_KEY};
    /**
     * Status byte value that every reply check here treats as success.
     */
    private static final int DFU_STATUS_SUCCESS = 0x01;
    private Context mContext;
    public boolean mConnect = false;
    /**
     * Set when the connection comes up and closed and cleared on disconnect; every write in this
     * class goes through it.
     */
    public BluetoothGatt mGatt = null;
    /**
     * Found only while the device runs in normal mode. Its presence makes onServicesDiscovered
     * take the reset path even if the DFU characteristics were also found.
     */
    public BluetoothGattCharacteristic mEnableDfuCharacteristic = null;
    public BluetoothGattCharacteristic mControlPointCharacteristic = null;
    public BluetoothGattCharacteristic mPacketCharacteristic = null;
    /**
     * Monitor for every wait in this class. Callbacks wake waiters through notifyAllLock, and each
     * waiter rechecks its own loop condition, so a wake-up meant for another step only makes it
     * check again.
     */
    protected final Object mLock = new Object();
    /**
     * Nonzero ends every wait loop and makes the waiting step fail. It is set by a failed
     * descriptor write and by a failed packet copy, and cleared by writeOpCode, WriteInitPacket,
     * UploadFirmwareImage and on disconnect.
     */
    protected int mError = 0;
    private boolean mCancel = false;
    /**
     * Set by the write callback of the enable or control point characteristic and by each
     * descriptor write callback; writeOpCode and the CCCD steps clear it before writing and then
     * wait for it.
     */
    protected boolean mRequestCompleted = false;
    /**
     * Latest reply stored by onCharacteristicChanged. readNotificationResponse waits until it is
     * non-null, so writeOpCode, WriteInitPacket and UploadFirmwareImage clear it before each
     * request and an earlier reply cannot be taken for the new one.
     */
    public byte[] mReceivedData = null;
    /**
     * Set when a reply to an op code other than checksum carries a non-success status; while it is
     * set, later such replies are not stored and only wake waiters. Cleared on disconnect.
     */
    protected boolean mRemoteErrorOccurred = false;
    /**
     * True while one init packet write is outstanding. The packet write callback clears it, which
     * ends WriteInitPacket's wait and keeps that callback from treating the write as firmware
     * data.
     */
    private boolean mInitPacketInProgress = false;
    /**
     * True while the packets of one data object are streaming. The write and checksum callbacks
     * clear it when the object or image is done or a CRC check fails, and that ends
     * UploadFirmwareImage's wait.
     */
    protected boolean mFirmwareUploadInProgress = false;
    /**
     * Tells onCharacteristicChanged to treat checksum replies as packet receipt notifications,
     * check them and resume streaming from them; set only around SendFirmware.
     */
    protected boolean mSendFirmwareStatus = false;
    protected InputStream mFirmwareStream = null;
    /**
     * Index in mFirmwareByteBuffer of the next byte to send; the receipt-notification CRC is also
     * computed over this many bytes.
     */
    protected int mFirmwareBufferPosition = 0;
    /**
     * Whole firmware image, read from the bin file before SendInitPacket; every firmware packet
     * and local CRC is taken from it.
     */
    protected byte[] mFirmwareByteBuffer = null;
    protected int mImageSizeInBytes;
    protected int mInitPacketSizeInBytes;
    /**
     * One packet: each init and firmware write carries at most the 20 bytes of this array.
     */
    protected byte[] mBuffer = new byte[20];
    /**
     * Receipt interval that SendFirmware sends to the device. After this many packets streaming
     * pauses until the device's checksum notification arrives.
     */
    protected int mPacketsBeforeNotification = 12;
    /**
     * Packets written since the last receipt notification. The write callback compares it with
     * mPacketsBeforeNotification; each notification and each UploadFirmwareImage resets it to
     * zero.
     */
    protected int mPacketsSentSinceNotification;
    /**
     * Tracks bytes sent and acknowledged against the image size and the device's object size. The
     * write and notification callbacks consult it to decide whether to pause, stop or send the
     * next packet.
     */
    protected DfuProgressInfo mProgressInfo;
    /**
     * Chosen from the firmware folder by file name in onServicesDiscovered.
     */
    private File binFile;
    private File initPacketFile;
    private String macAddress;
    /**
     * Read as a directory through File.listFiles, not opened as an archive.
     */
    private String zipFilePath;

    public MinttiDfuManager(Context mContext, String mac, String filePath){
        this.mContext = mContext;
        this.macAddress = mac;
        this.zipFilePath = filePath;
    }

    /**
     * Starts a scan only when not cancelled and not connected. The first scan result whose MAC
     * equals macAddress stops the scan and opens a GATT connection with mGattCallback, so the
     * update continues in that callback. The reset path calls this again to reach the device after
     * it reboots.
     */
    public void scanAndConnect(){
        if (mCancel)return;
        if (!mConnect) {
            isScanTargetDevice = false;
            BleManager.getInstance().startScan(new IBleScanCallback() {
                @Override
                public void onScanResult(BleDevice bleDevice) {
                    String mac = bleDevice.getMac();

                    // The isScanTargetDevice check prevents a second connectGatt if the scanner
                    // reports the device again before stopScan takes effect.
                    if (!TextUtils.isEmpty(mac) && mac.equals(macAddress) && !isScanTargetDevice) {
                        BleManager.getInstance().stopScan();

                        isScanTargetDevice = true;
                        bleDevice.getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
                    }
                    // A cancel during scanning stops the scan and clears mCancel, so a later call
                    // can scan again.
                    if(mCancel){
                        BleManager.getInstance().stopScan();
                        mCancel = false;
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            });
        }
    }

    /**
     * Acts only when a GATT connection exists. Clearing mConnect and setting mCancel before the
     * disconnect callback arrives makes wait loops that test either flag stop at their next
     * wake-up.
     */
    public void disconnect(){
        if (mGatt != null){
            mGatt.disconnect();
            mConnect = false;
            mCancel = true;
        }
    }

    /**
     * Runs on the Bluetooth callback thread while the update steps run on worker threads. Each
     * callback that answers a request stores its result in shared fields and wakes the waiters
     * through notifyAllLock.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BluetoothGattService gattService = null;
            BluetoothGattCharacteristic characteristic = null;

            //通过遍历服务和特征UUID，得到所有要操作的特征
            List<BluetoothGattService> gattServiceList = gatt.getServices();
            for (int i = 0; i < gattServiceList.size(); i++) {
                gattService = gattServiceList.get(i);
                List<BluetoothGattCharacteristic> characteristicList = gattService.getCharacteristics();
                for (int j = 0; j < characteristicList.size(); j++) {
                    characteristic = characteristicList.get(j);
                    UUID uuid = characteristic.getUuid();

                    if (0 == uuid.compareTo(UUID.fromString("00000006-0000-1000-8000-00805f9b34fb"))) {
                        mEnableDfuCharacteristic = characteristic;
                    }
                    if (0 == uuid.compareTo(UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50"))) {
                        mPacketCharacteristic = characteristic;
                    }
                    if (0 == uuid.compareTo(UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50"))) {
                        mControlPointCharacteristic = characteristic;
                    }
                }
            }

            if(mEnableDfuCharacteristic != null){ //设备未进入dfu模式
                showInfo("准备复位设备并进入DFU模式");
                // Work that waits on mLock runs on a new thread, because waiting here would block
                // the callback thread that has to deliver the answers.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With recover set and the device in normal mode, nothing needs restoring,
                        // so the connection is simply dropped.
                        if (mRecover){
                            showInfo("恢复成功");
                            if (mGatt != null){
                                mGatt.disconnect();
                            }
                            mEnableDfuCharacteristic = null;
                            return;
                        }
                        // On success the device disconnects to reboot. The thread waits until the
                        // disconnect callback clears mConnect and calls notifyAllLock, then clears
                        // the enable characteristic so the next discovery takes the DFU branch,
                        // and scans again.
                        boolean rst = ResetDeviceForDfu();
                        if (rst) {
                            //等待直到设备断开连接
                        try {
                            synchronized (mLock) {
                                while (mConnect) {
                                    mLock.wait();
                                }
                            }
                        } catch (final InterruptedException e) {
                            showInfo("Sleeping interrupted");
                            return;
                        }
                            //复位完成，等待设备重启
                            mEnableDfuCharacteristic = null;
                            scanAndConnect();
                        } else {
                            // Failure or cancel: mCancel is cleared so a new attempt can start,
                            // the link is dropped and the listener is told the transfer is over.
                            mCancel = false;
                            showInfo("复位失败或用户提前取消更新！");
                            if (mGatt != null){
                                mGatt.disconnect();
                            }
                            mUpgradeFirmListener.transferOver();
                            mEnableDfuCharacteristic = null;
                        }
                    }
                }).start();

            } else if (mPacketCharacteristic != null && mControlPointCharacteristic != null) {
                //设备已经进入DFU模式,准备进行升级
                showInfo("设备已经进入DFU模式，准备进行升级");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel or recover request met on a device already in DFU mode.
                        // Notifications are enabled first so the reset op code's reply can be
                        // read, then the reset is sent and both flags are cleared.
                        if (mCancel || mRecover){
                            showInfo("用户取消更新，复位设备使其进入正常模式");
                            mCancel = false;
                            mRecover = false;

                            EnableSendFirmwareNotification();
                            ResetDfuModeDevice();
                            mUpgradeFirmListener.transferOver();
                            return;

                        }

                        // The last file whose name contains bin becomes the image; a name without
                        // bin that contains dat becomes the init packet.
                        File folder = new File(zipFilePath);
                        for (File file : folder.listFiles()) {
                            if (file.getName().contains("bin")) {
                                binFile = file;
                            } else if (file.getName().contains("dat")) {
                                initPacketFile = file;
                            }
                        }
                        boolean result = true;
                        try {
                            // available() is taken as each file's full size. The image size
                            // becomes the listener's maximum progress, and the whole image is
                            // loaded into mFirmwareByteBuffer before anything is written to the
                            // device.
                            final FileInputStream initPacketStream = new FileInputStream(initPacketFile);
                            mInitPacket = new byte[initPacketStream.available()];
                            initPacketStream.read(mInitPacket);//读取init packet数据到字节数组中
                            initPacketStream.close();//读取完毕后关闭文件流
                            final FileInputStream fis = new FileInputStream(binFile);
                            mFirmwareStream = new BufferedInputStream(fis);
                            mImageSizeInBytes = mFirmwareStream.available(); 
                            mUpgradeFirmListener.maxProgress(mImageSizeInBytes);

                            showInfo("mFirmwareStream.available() = " + mFirmwareStream.available());
                            mFirmwareByteBuffer = new byte[mImageSizeInBytes];

                            // A short read leaves the buffer incomplete, so the update stops
                            // before touching the device.
                            if (mImageSizeInBytes != mFirmwareStream.read(mFirmwareByteBuffer)) {
                                showInfo("读取固件数据到缓冲区中失败");
                                result = false;
                            }
                            mFirmwareStream.close();

                        }catch (Exception e ) {
                            e.printStackTrace();
                            result = false;
                        }

                        if (result == false) {
                            mUpgradeFirmListener.transferOver();
                            return;
                        }

                        // Progress starts at zero bytes of this image; SendFirmware may move it
                        // forward when the device reports data kept from an earlier attempt.
                        mProgressInfo = new DfuProgressInfo(mImageSizeInBytes);
                        mFirmwareBufferPosition = 0;
                        result = SendInitPacket();
                        if (result == false) {
                            showInfo("写入初始化包失败！");
                        } else {
                            // Set before SendFirmware so checksum replies during the upload are
                            // handled as receipt notifications.
                            mSendFirmwareStatus = true;
                            result = SendFirmware();

                            if (result) {
                                showInfo("-------------------更新成功------------------");
                                mUpgradeFirmListener.updateSuccess();
                            } else {

                                showInfo("-------------------更新失败------------------");
                                //发送失败复位设备
                                if(mConnect == true){
                                    // A device that is still connected after a failed upload is
                                    // sent the reset op code.
                                    ResetDfuModeDevice();
                                }
                            }
                        }
                        // Every outcome after the files are loaded ends here, so the listener
                        // receives transferOver and the upload flags are cleared for the next run.
                        mSendFirmwareStatus = false;
                        mFirmwareUploadInProgress = false;
                        mCancel = false;
                        mUpgradeFirmListener.transferOver();
                    }
                }).start();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A non-success status clears mConnect even when newState still reports connected; the
            // next block then sets it again.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i("Info", "连接失败");
                mConnect = false;
            }
            // Service discovery starts right after connecting, and onServicesDiscovered then picks
            // the reset path or the upload path.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("Info", "连接成功");
                mConnect = true;
                mGatt = gatt;
                mGatt.discoverServices();
            }
            // Clears the DFU characteristics and request state so a reconnect starts fresh, closes
            // the GATT and wakes every waiter. All waits test mConnect, so the reset thread's wait
            // for disconnect ends, and any step still waiting gives up. mEnableDfuCharacteristic
            // is left for the reset thread to clear.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("Info", "断开连接");
                mConnect = false;
                mControlPointCharacteristic = null;
                mPacketCharacteristic = null;

                mError = 0;
                mRequestCompleted = false;
                mFirmwareUploadInProgress = false;
                mReceivedData = null;
                mRemoteErrorOccurred = false;

                if (mGatt != null) {
                    mGatt.close();
                    mGatt = null;
                } else {
                    gatt.close();
                }

                notifyAllLock();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // For the enable and control point characteristics this only marks the request done.
            // For the packet characteristic it ends an init packet write or, during firmware
            // upload, counts the packet and sends the next one straight from the callback, so
            // packets stream without a worker step per packet.
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (BluetoothGatt.GATT_SUCCESS == status) {
                if (mEnableDfuCharacteristic != null && 0 == mEnableDfuCharacteristic.getUuid().compareTo(characteristic.getUuid())) {
                    mRequestCompleted = true;
                }
                if (mControlPointCharacteristic != null && 0 == mControlPointCharacteristic.getUuid().compareTo(characteristic.getUuid())) {
                    mRequestCompleted = true;
                }
                if (mPacketCharacteristic != null && 0 == mPacketCharacteristic.getUuid().compareTo(characteristic.getUuid())) {
                    if (mInitPacketInProgress) {
                        mInitPacketInProgress = false;
                    } else if (mFirmwareUploadInProgress) {

                        // Progress grows by the length of the value just written. Streaming then
                        // stops in three cases: after mPacketsBeforeNotification packets, to wait
                        // for the receipt notification; when the image or the current object is
                        // complete, which wakes UploadFirmwareImage; or on cancel.
                        mProgressInfo.addBytesSent(characteristic.getValue().length);
                        mUpgradeFirmListener.curProgress(mProgressInfo.getBytesSent());
                        mPacketsSentSinceNotification++;
                        boolean paused = mPacketsBeforeNotification > 0 && mPacketsSentSinceNotification >= mPacketsBeforeNotification;

                        boolean lastPacketTransferred = mProgressInfo.isComplete();
                        boolean lastObjectPacketTransferred = mProgressInfo.isObjectComplete();
                        // A pause returns without notifyAllLock, so UploadFirmwareImage keeps
                        // waiting until the receipt notification restarts or ends the stream.
                        if (paused) {
                            return;
                        } else if (lastPacketTransferred || lastObjectPacketTransferred) {
                            showInfo("一个Object或整个固件发送完成，mProgressInfo.getBytesSent() = " + mProgressInfo.getBytesSent());
                            mFirmwareUploadInProgress = false;
                            notifyAllLock();
                            return;
                        } else {
                            try {
                                if (mCancel) {
                                    showInfo("--------------取消发送数据------------------");
                                    notifyAllLock();
                                    return;
                                } else {
                                    int count = 0;
                                    // When fewer than 20 bytes remain in the current object, the
                                    // packet is cut to exactly those bytes; otherwise
                                    // getAvailablePacketSizeIsBytes sets the size.
                                    int availableObjectSizeInBytes = mProgressInfo.getAvailableObjectSizeIsBytes();
                                    if (availableObjectSizeInBytes < mBuffer.length) {
                                        byte[] buffer = new byte[availableObjectSizeInBytes];
                                        count = availableObjectSizeInBytes;
                                        System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, buffer, 0, count);
                                        mFirmwareBufferPosition += count;
                                        WritePacket(buffer, count);
                                    } else {
                                        count = getAvailablePacketSizeIsBytes();
                                        System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, mBuffer, 0, count);
                                        mFirmwareBufferPosition += count;
                                        WritePacket(mBuffer, count);
                                    }
                                }
                            } catch (final Exception e) {
                                showInfo("Invalid HEX file");
                                // A failed copy sets mError, which ends UploadFirmwareImage's wait
                                // with a failure.
                                mError = 1;
                            }
                        }
                    } else {
                        showInfo("------------------------impossible event-------------------------------");
                    }
                }
            }
            // Also reached after each firmware packet that was followed by another one;
            // UploadFirmwareImage then only rechecks its condition and waits again.
            notifyAllLock();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // A notification with no value wakes waiters without storing a reply.
            if (characteristic.getValue() == null) {
                showInfo("Empty response");
                notifyAllLock();
                return;
            }
            // Byte 0 separates op code replies from mode-change replies; any other value is only
            // followed by notifyAllLock.
            int responseType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            if (responseType == OP_CODE_RESPONSE_CODE_KEY) {
                final int requestType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                if (requestType == OP_CODE_CALCULATE_CHECKSUM_KEY) {
                    // During firmware upload a checksum reply is the packet receipt notification.
                    // It is checked against a CRC of everything sent so far, and streaming resumes
                    // from here. A reply that ends an object or fails the check is also what
                    // ReadChecksum waits for, and outside upload every reply belongs to it; it
                    // reads them through mReceivedData.
                    if (mSendFirmwareStatus) {
                        // The notification carries the device's received offset at byte 3 and its
                        // CRC at byte 7, both little-endian UINT32. The local CRC covers
                        // mFirmwareByteBuffer up to mFirmwareBufferPosition; the mask and cast
                        // keep the same 32 bits in an int, so it compares bit for bit with the int
                        // from getIntValue.
                        final int offset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
                        final int remoteCrc = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 7);

                        CRC32 localCrc32 = new CRC32();
                        localCrc32.update(mFirmwareByteBuffer, 0, mFirmwareBufferPosition);
                        int crc_val = (int) (localCrc32.getValue() & 0xFFFFFFFFL);
                        if (crc_val != remoteCrc) {
                            showInfo("发送了12数据包后，得到的回复，检查CRC值失败");
                            mFirmwareUploadInProgress = false;
                            mReceivedData = characteristic.getValue();
                            //send firmware error
                            notifyAllLock();
                            return;
                        }
                        // Acknowledged bytes follow the device's offset, and the receipt counter
                        // restarts so the next pause comes after another full interval of packets.
                        mProgressInfo.setBytesReceived(offset);
                        try {
                            mPacketsSentSinceNotification = 0;
                            if (mCancel) {
                                showInfo("--------------取消发送数据------------------");
                                notifyAllLock();
                                return;
                            }

                            boolean lastPacketTransferred = mProgressInfo.isComplete();
                            boolean lastObjectPacketTransferred = mProgressInfo.isObjectComplete();
                            // Object or image complete: the reply is stored so
                            // UploadFirmwareImage's wait ends, and the caller goes on to
                            // ReadChecksum.
                            if (lastPacketTransferred || lastObjectPacketTransferred) {
                                showInfo("一个Object或整个固件发送完成，唤醒发送线程！");
                                mFirmwareUploadInProgress = false;
                                mReceivedData = characteristic.getValue(); //设置为全局数据，让发送线程能够使用。
                                notifyAllLock();
                                return;
                            } else {
                                // Otherwise streaming restarts here with the next packet, sized by
                                // the same rule as in the write callback.
                                int count = 0;
                                int availableObjectSizeInBytes = mProgressInfo.getAvailableObjectSizeIsBytes();
                                if (availableObjectSizeInBytes < mBuffer.length) {
                                    byte[] buffer = new byte[availableObjectSizeInBytes];
                                    count = availableObjectSizeInBytes;
                                    System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, buffer, 0, count);
                                    mFirmwareBufferPosition += count;
                                    WritePacket(buffer, count);
                                } else {
                                    count = getAvailablePacketSizeIsBytes();
                                    System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, mBuffer, 0, count);
                                    mFirmwareBufferPosition += count;
                                    WritePacket(mBuffer, count);
                                }
                            }
                        } catch (final Exception e) {
                            showInfo("Invalid HEX file");
                            mError = 1;
                        }
                    } else {
                        showInfo("init packet CRC回复");
                        mReceivedData = characteristic.getValue();
                    }
                } else {
                    // Replies to other op codes: the status byte decides whether
                    // mRemoteErrorOccurred is set, and the reply is stored either way so the
                    // waiting step can check byte 2 itself.
                    if (mRemoteErrorOccurred) {
                        showInfo("Remote Error Occurred");
                        notifyAllLock();
                        return;
                    }
                    final int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                    if (status != DFU_STATUS_SUCCESS) {
                        mRemoteErrorOccurred = true;
                    }
                    mReceivedData = characteristic.getValue();
                }
            } else if (responseType == CHANGE_MODE_RESPONSE_CODE_KEY) {
                // Reply to the write on the enable characteristic, read by ResetDeviceForDfu.
                mReceivedData = characteristic.getValue();
            }
            notifyAllLock();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Ends the CCCD waits in ResetDeviceForDfu and EnableSendFirmwareNotification. A
            // failed write ORs the GATT status into mError, so those waits report failure;
            // mRequestCompleted is set in both cases.
            super.onDescriptorWrite(gatt, descriptor, status);

            if (BluetoothGatt.GATT_SUCCESS == status) {
                if (mEnableDfuCharacteristic != null && 0 == mEnableDfuCharacteristic.getUuid().compareTo(descriptor.getCharacteristic().getUuid())) {
                    showInfo("Indications enabled For Come in DFU Mode");
                } else {
                    showInfo("Notification enabled For Get Respond");
                }
            } else {
                showInfo("Descriptor write error: " + status);
                mError |= status;
            }
            mRequestCompleted = true;
            notifyAllLock();
        }
    };

    /**
     * @return 返回true则复位成功，反之则复位失败
     */
    public boolean ResetDeviceForDfu() {

        // Runs on a worker thread while the device is in normal mode. It enables indications on
        // the enable characteristic, writes the single byte 0x78 to it, waits for the write to
        // complete and then for the indication. The result is true only for a reply of 0x20, 0x78
        // and success, after which the caller waits for the device to drop the link.
        mUpgradeFirmListener.enterDfu();

        /*
         * Enable indications on the DFU enable characteristic
         */
        mGatt.setCharacteristicNotification(mEnableDfuCharacteristic, true);
        final BluetoothGattDescriptor descriptor = mEnableDfuCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
        // The CCCD counts as enabled when its local value has two bytes, the first positive and
        // the second zero, which holds for both the indication and the notification enable values.
        // setValue below stores the value locally at once, so the recheck in the loop passes after
        // the first wake-up.
        boolean cccdEnabled = descriptor.getValue() != null && descriptor.getValue().length == 2 && descriptor.getValue()[0] > 0 && descriptor.getValue()[1] == 0;
        if (!cccdEnabled) {
            /*
             * write CCCD
             */
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mRequestCompleted = false;
            mGatt.writeDescriptor(descriptor);

            /*
             * Wait for onDescriptorWrite callback, which sets mRequestCompleted, so a callback
             * that comes before this wait is not missed
             */
            try {
                synchronized (mLock) {
                    // Unlike the wait in EnableSendFirmwareNotification, this one also ends on
                    // cancel.
                    while (mConnect && !cccdEnabled && mError == 0 && !mCancel) {
                        if (!mRequestCompleted) {
                            mLock.wait();
                        }
                        cccdEnabled = descriptor.getValue() != null && descriptor.getValue().length == 2 && descriptor.getValue()[0] > 0 && descriptor.getValue()[1] == 0;
                    }

                }
            } catch (final InterruptedException e) {
                showInfo("Sleeping interrupted");
                return false;
            }
        }

        // Any of these three checks aborts before the reset byte is written.
        if (mCancel) {
            showInfo("ResetDeviceForDfu Cancel");
            return false;
        }
        if (!mConnect) {
            showInfo("ResetDeviceForDfu Device Disconnect");
            return false;
        }
        if (mError != 0) {
            showInfo("ResetDeviceForDfu mError");
            return false;
        }

		/*
         * Bootloader should respond before resetting.
		 * Wait for response if this was not received yet.
		 */
        if (cccdEnabled) {
            // mReceivedData is cleared before the write, so the indication that answers it is
            // found even if it arrives before readNotificationResponse runs, and an older reply is
            // not taken for it.
            mRequestCompleted = false;
            mReceivedData = null;
            mEnableDfuCharacteristic.setValue(0x78, BluetoothGattCharacteristic.FORMAT_UINT8, 0); //Reset Device For Dfu
            mGatt.writeCharacteristic(mEnableDfuCharacteristic);

            /*
             * The response is send before device is reset. The mReceivedData should be set here
             * just for the test if we get the RC before disconnection event.
             */
            try {
                synchronized (mLock) {
                    while (mConnect && !mRequestCompleted && mError == 0) {
                        mLock.wait();
                    }
                }
            } catch (final InterruptedException e) {
                showInfo("Sleeping interrupted");
                return false;
            }
        }

        // Returns at once if the indication is already stored; null means a disconnect, cancel or
        // error came first.
        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("ResetDeviceForDfu readNotificationResponse Error");
            return false;
        }

        // The reply must echo the mode-change code and the byte written and carry success, as in
        // the bytes 20 78 01; any other reply gives false.
        if(response[0] == CHANGE_MODE_RESPONSE_CODE_KEY && response[1] == 0x78){
            if(response[2] == DFU_STATUS_SUCCESS){
                showInfo("复位设备成功，准备重新连接");
                return true;
            }
        }

        return false;
    }

    //进行初始化包发送
    public boolean SendInitPacket() {
        //这一步是"准备初始化包..."
        mUpgradeFirmListener.sendInitPkg();
        // Sends the init packet as the command object. Selecting the object reports the device's
        // maximum size, offset and CRC, and a matching CRC over the first offset bytes lets the
        // send be skipped or resumed. Otherwise up to three attempts each create the object, write
        // it in 20-byte chunks and compare the device's checksum with the local CRC32, and the
        // object is then executed. Returns false at the first failed step.
        boolean _resumeSendingInitPacket = false;
        boolean skipSendingInitPacket = false;
        int nsent = 0;
        CRC32 local_crc32 = new CRC32();
        // mInitPacket must already be loaded; its length is the object size requested from the
        // device.
        mInitPacketSizeInBytes = mInitPacket.length;
        showInfo("mInitPacketSizeInBytes = " + mInitPacketSizeInBytes);
        boolean result = EnableSendFirmwareNotification();
        if (result == true) {
            //init pack 选择类型为1
            ObjectInfo info = SelectObject(OBJECT_COMMAND);
            if (info == null) {
                showInfo("SendInitPacket SelectObject Error");
                return false;
            } else {
                if (info.maxSize < mInitPacketSizeInBytes) {
                    showInfo("mInitPacketSizeInBytes is too large");
                    return false;
                }
                int crc_val;
                // Example with a 135-byte init packet: device offset 135 and a matching CRC skip
                // straight to execute; offset 60 and a matching CRC send bytes 60 to 134 into the
                // existing object; a mismatched CRC sends everything again from 0.
                if (info.offset > 0 && info.offset <= mInitPacketSizeInBytes) {
                    //----------------开始断点续传部分--------------------
                    local_crc32.update(mInitPacket, 0, info.offset); //加入数据计算crc，crc是个连续性的操作，随着加入数据crc会不停变化，而数据是一段一段加入
                    crc_val = (int) (local_crc32.getValue() & 0xFFFFFFFFL);
                    if (info.CRC32 == crc_val) {
                        showInfo("Init packet CRC is the same as local");
                        if (info.offset == mInitPacketSizeInBytes) {
                            showInfo("-> Whole Init packet was sent before");
                            skipSendingInitPacket = true; //无需发送初始化包
                        } else {
                            showInfo("-> " + info.offset + " bytes of Init packet were sent before");
                            _resumeSendingInitPacket = true;
                        }
                    } else {
                        local_crc32.reset();
                        info.offset = 0;
                    }
                    //----------------结束断点续传部分--------------------
                }
                if (skipSendingInitPacket == false) {
                    int i;
                    //------------开始发送------------------
                    int retry = 1;
                    // Receipt notifications are turned off (value 0) for the init packet, since
                    // each chunk waits for its own write callback instead.
                    result = SetPacketReceiptNotifications(0);
                    if (result == false) {
                        showInfo("SendInitPacket SetPacketReceiptNotifications Error");
                        return false;
                    }
                    //开始发送
                    while (retry <= 3) {
                        if (_resumeSendingInitPacket == false) {

                            showInfo("Creating Init packet object (Op Code = 1, Type = 1, Size = " + mInitPacketSizeInBytes + ")");
                            result = WriteCreateObjRequest(OBJECT_COMMAND, mInitPacketSizeInBytes);
                            if (result == false) {

                                showInfo("SendInitPacket WriteCreateObjRequest Error");
                                return false;
                            }
                        }

                        showInfo("Sending " + (mInitPacketSizeInBytes - info.offset) + " bytes of init packet...");

                        // Each pass copies up to 20 bytes into mBuffer and waits for that write
                        // before the next one. For example, 135 bytes from offset 0 take six
                        // writes of 20 and one of 15, and the CRC is extended chunk by chunk so it
                        // covers the packet from byte 0 to the end.
                        for (nsent = info.offset; nsent < mInitPacketSizeInBytes; ) {
                            for (i = 0; i < mBuffer.length && (nsent + i) < mInitPacketSizeInBytes; i++) {
                                mBuffer[i] = mInitPacket[nsent + i];
                            }
                            nsent += i;
                            result = WriteInitPacket(mPacketCharacteristic, mBuffer, i);
                            if (result == false) {
                                showInfo("SendInitPacket WriteInitPacket Error");
                                return false;
                            }
                            local_crc32.update(mBuffer, 0, i); //更新CRC32的值
                        }

                        crc_val = (int) (local_crc32.getValue() & 0xFFFFFFFFL);
                        // ReadChecksum returns the device's CRC over what it holds for this
                        // object. A mismatch on the first or second attempt starts over from byte
                        // 0 with a new create request, and a third mismatch fails.
                        ObjectChecksum checksum = ReadChecksum();
                        if (checksum == null) {

                            showInfo("SendInitPacket ReadChecksum Error");
                            return false;
                        }
                        if (checksum.CRC32 != crc_val) {
                            if (retry < 3) {
                                retry++;
                                _resumeSendingInitPacket = false;
                                info.offset = 0;
                                info.CRC32 = 0;
                                local_crc32.reset();
                                continue;
                            }
                            showInfo("-----------------CRC does not match!--------------------");
                            return false;
                        } else {
                            showInfo("写入init packet 成功");
                            break;
                        }
                    }
                    //--------发送结束----------
                }
                // Execute is sent both after a fresh send and when the whole packet was already on
                // the device.
                result = WriteExecute(); //执行init packet命令
                if (result == false) {
                    showInfo("SendInitPacket WriteExecute Error");
                    return false;
                }
            }
        }

        // When enabling notifications fails, that false is returned without any object request
        // having been sent.
        return result;
    }

    public boolean SendFirmware() {

        mUpgradeFirmListener.sendFirmware();
        ObjectInfo info;
        CRC32 localCrc32 = new CRC32();
        // Sets receipt notifications to every mPacketsBeforeNotification packets, then selects the
        // data object type to learn its maximum size and the device's offset and CRC, and resumes
        // from that offset where it can. It then works object by object: create, stream through
        // UploadFirmwareImage, read the checksum, retry or resume on a mismatch or loss, execute.
        // Returns true once the last object is executed.
        boolean result = SetPacketReceiptNotifications(mPacketsBeforeNotification);
        if (result == false) {
            showInfo("SendFirmware SetPacketReceiptNotifications Error");
            return false;
        }

        info = SelectObject(OBJECT_DATA);
        if (info == null) {
            showInfo("SendFirmware SelectObject Error");
            return false;
        }

        // The image is split into maxSize objects; chunkCount appears only in logs. For example, a
        // 10000-byte image with maxSize 4096 gives (10000 + 4095) / 4096 = 3 objects.
        mProgressInfo.setMaxObjectSizeInBytes(info.maxSize);
        int chunk = 0;
        int chunkCount = (mImageSizeInBytes + info.maxSize - 1) / info.maxSize;
        boolean _resumeSendingData = false;
        try {
            //--------------------------开始断点续传部分-----------------------
            if (info.offset > 0) {
                // Splits the device offset into bytes in executed objects and bytes in the current
                // unexecuted one. With maxSize 4096, offset 5000 gives chunk 1, 4096 executed and
                // 904 pending; offset 8192 gives chunk 2 and 0 pending, which counts as a full
                // second object sent but not executed, so 4096 executed and 4096 pending.
                chunk = info.offset / info.maxSize;

                int bytes_sent_and_executed = chunk * info.maxSize;
                int bytes_sent_not_executed = info.offset - bytes_sent_and_executed;
                if (bytes_sent_not_executed == 0) {
                    bytes_sent_and_executed -= info.maxSize;
                    bytes_sent_not_executed = info.maxSize;
                }
                mFirmwareBufferPosition = info.offset;
                localCrc32.update(mFirmwareByteBuffer, 0, mFirmwareBufferPosition);
                int crc_val = (int) (localCrc32.getValue() & 0xFFFFFFFFL);
                // Matching CRC: progress jumps to the offset. A full but unexecuted object is
                // executed now so that the loop below creates the next one; a partly filled object
                // is continued without a create request.
                if (crc_val == info.CRC32) {
                    showInfo(info.offset + " bytes of data sent before, CRC match");
                    mProgressInfo.setBytesSent(info.offset);
                    mProgressInfo.setBytesReceived(info.offset);
                    mFirmwareBufferPosition = info.offset;

                    if (bytes_sent_not_executed == info.maxSize && info.offset < mImageSizeInBytes) {
                        showInfo("Executing data object (Op Code = 4)");

                        result = WriteExecute(); //执行数据包命令

                        if (result == false) {
                            showInfo("SendFirmware WriteExecute Error");
                            return false;
                        }
                    } else {
                        _resumeSendingData = true;
                    }

                } else {
                    // Mismatched CRC: the pending bytes are dropped and sending restarts at the
                    // start of the current object. For example, offset 5000 resumes from byte 4096
                    // with a new create request.
                    showInfo(info.offset + " bytes sent before, CRC does not match");
                    mProgressInfo.setBytesSent(bytes_sent_and_executed);
                    mProgressInfo.setBytesReceived(bytes_sent_and_executed);

                    info.offset -= bytes_sent_not_executed;
                    info.CRC32 = 0;
                    mFirmwareBufferPosition = bytes_sent_and_executed;

                    showInfo("Resuming from byte " + info.offset + "...");
                }

            } else {
                mProgressInfo.setBytesSent(0);
                mProgressInfo.setBytesReceived(0);
            }
            //--------------------------结束断点续传部分-----------------------


            if (info.offset < mImageSizeInBytes) {
                int retry = 1;
                // Each pass handles one object while progress still reports bytes left in it; the
                // create request asks for exactly that many bytes, so the last object can be
                // smaller than maxSize.
                while (mProgressInfo.getAvailableObjectSizeIsBytes() > 0) {
                    if (_resumeSendingData == false) {
                        int availableObjectSizeInBytes = mProgressInfo.getAvailableObjectSizeIsBytes();
                        showInfo("Creating Data object (Op Code = 1, Type = 2, Size = " + availableObjectSizeInBytes + ") (" + (chunk + 1) + "/" + chunkCount + ")");
                        result = WriteCreateObjRequest(OBJECT_DATA, availableObjectSizeInBytes);
                        if (result == false) {
                            showInfo("SendFirmware resumeSendingData WriteCreateObjRequest Error");
                            return false;
                        }

                    } else {
                        _resumeSendingData = false;
                    }
                    showInfo("Uploading firmware...");
                    result = UploadFirmwareImage();
                    if (result == false) {
                        showInfo("SendFirmware UploadFirmwareImage Error");

                        return false;
                    }

                    showInfo("Sending Calculate Checksum command (Op Code = 3)");
                    ObjectChecksum checksum = ReadChecksum();
                    if (checksum == null) {
                        showInfo("SendFirmware ReadChecksum Error");
                        return false;
                    } else {
                        // The local CRC is computed up to the device's reported offset rather than
                        // up to the bytes sent, so a lost tail still matches and is handled by the
                        // packet-loss branch below.
                        localCrc32.reset();
                        localCrc32.update(mFirmwareByteBuffer, 0, checksum.offset);
                        int crc_val = (int) (localCrc32.getValue() & 0xFFFFFFFFL);
                        //比较crc值
                        if (checksum.CRC32 != crc_val) {
                            // Corruption: the position and the sent count go back to the start of
                            // this object (chunk 2 with maxSize 4096 goes back to byte 8192), and
                            // the loop repeats with a new create request; the third mismatch stops
                            // the update.
                            if (retry < 3) {
                                showInfo("-----------------------写入数据CRC校验失败，Retry----------------------------------");
                                retry++;
                                mFirmwareBufferPosition = chunk * mProgressInfo.getMaxObjectSizeInBytes();
                                mProgressInfo.setBytesSent(chunk * mProgressInfo.getMaxObjectSizeInBytes());
                                continue;
                            } else {
                                showInfo("-----------------------写入数据CRC校验失败，停止更新----------------------------------");
                                return false;
                            }
                        }
                        //有丢包
                        // A lower device offset with a matching CRC means the tail packets were
                        // lost, not corrupted. Sending resumes at the device's offset inside the
                        // same object, with no new create request.
                        int p_lost = mProgressInfo.getBytesSent() - checksum.offset;
                        // For example, 4096 bytes sent and a device offset of 4076 means 20 bytes
                        // were lost, and sending restarts at byte 4076.
                        if (p_lost > 0) {
                            showInfo("----------------------Packets Lost Retry------------------------------");
                            mProgressInfo.setBytesSent(checksum.offset);
                            mFirmwareBufferPosition = checksum.offset;
                            _resumeSendingData = true;
                            continue;
                        }
                        showInfo("-------------Executing data object (Op Code = 4) currentChunk = " + (chunk + 1) + "-----------------");
                        result = WriteExecute();
                        if (result == false) {
                            showInfo("SendFirmware WriteExecute Error");
                            return false;
                        }
                    }
                    // The retry count applies per object and is reset after each execute.
                    chunk++;
                    retry = 1;
                }
            } else {
                // The device already holds the whole image, so only the execute is left.
                showInfo("Executing data object (Op Code = 4)");
                result = WriteExecute();
                if (result == false) {
                    showInfo("SendFirmware WriteExecute Error");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected boolean UploadFirmwareImage() {

        // Starts streaming one object by writing its first packet; the write and
        // receipt-notification callbacks send the rest. It then waits until a callback clears
        // mFirmwareUploadInProgress or stores a reply, or the link drops, an error is set or the
        // update is cancelled. Only the first two cases count as success here, and the caller's
        // ReadChecksum checks what the device actually received.
        mReceivedData = null;
        mError = 0;
        mFirmwareUploadInProgress = true;
        mPacketsSentSinceNotification = 0;

        try {
            // The first packet's size comes from getAvailablePacketSizeIsBytes alone, without the
            // per-object limit that the callbacks apply.
            int count = getAvailablePacketSizeIsBytes();
            System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, mBuffer, 0, count);
            mFirmwareBufferPosition += count;
            WritePacket(mBuffer, count);

            synchronized (mLock) {
                while (mFirmwareUploadInProgress && mReceivedData == null && mConnect && mError == 0 && !mCancel) {
                    mLock.wait();
                }

            }
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        if (mError != 0) {
            showInfo("Uploading Firmware Image failed");
            return false;
        } else if (!mConnect) {
            showInfo("Uploading Firmware Image failed: device disconnected");
            return false;
        } else if (mCancel) {
            showInfo("Uploading Firmware Image failed: mCancel");
            return false;
        }

        return true;
    }

    int getAvailablePacketSizeIsBytes() {
        // Sizes the next packet so that the rest of the image ends on a full packet: the leftover
        // modulo 20 goes first, otherwise 20. For example, 45 bytes left gives 5, then 40 left
        // gives 20 and 20, leaving nothing.
        int remainder = (mImageSizeInBytes - mFirmwareBufferPosition) % mBuffer.length;
        return remainder == 0 ? mBuffer.length : remainder;
    }

    private void WritePacket(byte[] buffer, int count) {

        // Writes one firmware packet without response and returns at once, because the next packet
        // is sent from onCharacteristicWrite. A count below the buffer length is copied into an
        // exact-size array so no stale bytes from mBuffer go out; a count of 0 or less writes
        // nothing.
        byte[] locBuffer = buffer;
        if (count <= 0) {
            return;
        }
        if (buffer.length != count) {
            locBuffer = new byte[count];
            System.arraycopy(buffer, 0, locBuffer, 0, count);
        }
        mPacketCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mPacketCharacteristic.setValue(locBuffer);
        mGatt.writeCharacteristic(mPacketCharacteristic);
    }

    public boolean EnableSendFirmwareNotification() {
        /*
         * Enable notifications on Control Point characteristic
         */
        mGatt.setCharacteristicNotification(mControlPointCharacteristic, true);
        final BluetoothGattDescriptor descriptor = mControlPointCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
        boolean cccdEnabled = descriptor.getValue() != null && descriptor.getValue().length == 2 && descriptor.getValue()[0] > 0 && descriptor.getValue()[1] == 0;
        if (!cccdEnabled) {
            /*
             * write CCCD
             */
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mRequestCompleted = false;
            mGatt.writeDescriptor(descriptor);

            /*
             * Wait for onDescriptorWrite callback, which sets mRequestCompleted, so a callback
             * that comes before this wait is not missed
             */
            try {
                synchronized (mLock) {
                    while (mConnect && !cccdEnabled && mError == 0) {
                        if (!mRequestCompleted) {
                            mLock.wait();
                        }
                        cccdEnabled = descriptor.getValue() != null && descriptor.getValue().length == 2 && descriptor.getValue()[0] > 0 && descriptor.getValue()[1] == 0;
                    }
                }
            } catch (final InterruptedException e) {
                showInfo("Sleeping interrupted");
                return false;
            }
        }
        return mConnect && mError == 0;
    }

    private ObjectInfo SelectObject(int type) {
        // Writes the select op code with the object type in byte 1 and waits for the reply. On
        // success the maximum object size, current offset and CRC32 are read as little-endian
        // UINT32 at bytes 3, 7 and 11 of the control point's current value, which holds that
        // reply.
        if (!mConnect) {
            showInfo("Unable to read object info: device disconnected");
            return null;
        }

        OP_CODE_SELECT_OBJECT[1] = (byte) type;
        boolean result = writeOpCode(mControlPointCharacteristic, OP_CODE_SELECT_OBJECT);
        if (result == false) {
            return null;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("SelectObject readNotificationResponse is null");
            return null;
        } else {
            if (response[2] != DFU_STATUS_SUCCESS) {
                showInfo("-------------SelectObject Error----------------");
                return null;
            } else {
                ObjectInfo info = new ObjectInfo();
                info.maxSize = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
                info.offset = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 7);
                info.CRC32 = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 11);

                return info;
            }
        }
    }

    private boolean WriteCreateObjRequest(int type, int size) {

        // Writes the create op code for a command or a data object with its size in bytes 2 to 5;
        // it succeeds only when the reply's status is success.
        if (!mConnect) {
            showInfo("Unable to create object: device disconnected");
            return false;
        }

        byte[] _writebuffer = null;
        if (type == OBJECT_COMMAND) {
            _writebuffer = OP_CODE_CREATE_COMMAND;
        } else {
            _writebuffer = OP_CODE_CREATE_DATA;
        }

        SetObjectSize(_writebuffer, size);
        boolean result = writeOpCode(mControlPointCharacteristic, _writebuffer);
        if (result == false) {
            showInfo("WriteCreateObjRequest writeOpCode Error");
            return false;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("WriteCreateObjRequest readNotificationResponse Error");
            return false;
        } else {
            if (response[2] == DFU_STATUS_SUCCESS) {
                return true;
            } else {
                showInfo("-------------WriteCreateObjRequest Error----------------");
                return false;
            }
        }
    }

    public boolean ResetDfuModeDevice() {

        // Used on cancel, on recover in DFU mode and after a failed upload. Writes the reset op
        // code and returns true only when the reply's status is success.
        if (!mConnect && mControlPointCharacteristic == null) {
            showInfo("Unable to ResetDfuModeDevice: device disconnected");
            return false;
        }

        boolean result = writeOpCode(mControlPointCharacteristic, OP_CODE_RESET_DEVICE);
        if (result == false) {
            showInfo("ResetDfuModeDevice writeOpCode Error");
            return false;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("ResetDfuModeDevice readNotificationResponse is null");
            return false;
        } else {
            if (response[2] == DFU_STATUS_SUCCESS) {
                return true;
            } else {
                showInfo("-------------ResetDfuModeDevice Error----------------");
                return false;
            }
        }
    }

    private boolean WriteExecute() {

        // Asks the device to execute the object just sent: after the init packet, after each data
        // object and when a resumed object is already complete.
        if (!mConnect) {
            showInfo("Unable to WriteExecute: device disconnected");
            return false;
        }
        boolean result = writeOpCode(mControlPointCharacteristic, OP_CODE_EXECUTE);
        if (result == false) {
            showInfo("WriteExecute writeOpCode Error");
            return false;
        }
        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("WriteExecute readNotificationResponse Error");
            return false;
        } else {
            if (response[2] == DFU_STATUS_SUCCESS) {
                return true;
            } else {
                showInfo("-------------WriteExecute Error----------------");
                return false;
            }
        }
    }

    private void SetNumberOfPackets(byte[] data, int value) {
        // Little-endian 16-bit count in bytes 1 and 2: 12 gives 0C 00, and 0 gives 00 00, as
        // SendInitPacket sends.
        data[1] = (byte) (value & 0xFF);
        data[2] = (byte) ((value >> 8) & 0xFF);
    }

    private boolean SetPacketReceiptNotifications(int number) {
        if (!mConnect) {
            showInfo("SetPacketReceiptNotifications: device disconnected");
            return false;
        }
        showInfo("Sending the number of packets before notifications (Op Code = 2, Value = " + number + ")");
        SetNumberOfPackets(OP_CODE_PACKET_RECEIPT_NOTIF_REQ, number);
        boolean result = writeOpCode(mControlPointCharacteristic, OP_CODE_PACKET_RECEIPT_NOTIF_REQ);
        if (result == false) {
            showInfo("SetPacketReceiptNotifications writeOpCode Error");
            return false;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("-------------SetPacketReceiptNotifications readNotificationResponse Error----------------");
            return false;
        } else {
            if (response[2] == DFU_STATUS_SUCCESS) {
                return true;
            } else {
                showInfo("-------------SetPacketReceiptNotifications Error----------------");
                return false;
            }
        }
    }

    private void SetObjectSize(byte[] data, int value) {
        // Little-endian 32-bit size in bytes 2 to 5: 300 (0x12C) gives 2C 01 00 00.
        data[2] = (byte) (value & 0xFF);
        data[3] = (byte) ((value >> 8) & 0xFF);
        data[4] = (byte) ((value >> 16) & 0xFF);
        data[5] = (byte) ((value >> 24) & 0xFF);
    }

    private ObjectChecksum ReadChecksum() {

        // Asks for the device's offset and CRC for the current object and reads them as UINT32 at
        // bytes 3 and 7 of the control point value once the reply reports success.
        if (!mConnect) {
            showInfo("Unable to read Checksum: device disconnected");
            return null;
        }
        boolean result = writeOpCode(mControlPointCharacteristic, OP_CODE_CALCULATE_CHECKSUM);
        if (result == false) {
            showInfo("ReadChecksum writeOpCode Error");
            return null;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("ReadChecksum readNotificationResponse Error");
            return null;
        } else {
            if (response[2] == DFU_STATUS_SUCCESS) {
                ObjectChecksum checksum = new ObjectChecksum();
                checksum.offset = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
                checksum.CRC32 = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 7);
                return checksum;
            } else {
                showInfo("-------------ReadChecksum Error----------------");
                return null;
            }
        }
    }

    protected boolean writeOpCode(final BluetoothGattCharacteristic characteristic, byte[] value) {
        // Writes one control op code with response and waits for the write callback. mReceivedData
        // is cleared first, so the reply notification that follows is kept for
        // readNotificationResponse even if it arrives before that call. Returns false when
        // mConnect is cleared or mError or mCancel is set.
        if (!mConnect) {
            showInfo("Unable to writeOpCode: device disconnected");
            return false;
        }
        mReceivedData = null;
        mError = 0;
        mRequestCompleted = false;

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(value);

        mGatt.writeCharacteristic(characteristic);
		/*
		 * Wait for the response
		 */
        try {
            synchronized (mLock) {
                while (!mRequestCompleted
                        && mConnect && mError == 0 && !mCancel) {
                    mLock.wait();
                }

            }
        } catch (final InterruptedException e) {
            showInfo("Sleeping interrupted");
            return false;
        }
        if (mError != 0) {
            showInfo("mError != 0 in writeOpCode");
            return false;
        } else if (!mConnect) {
            showInfo("mConnect == false in writeOpCode");
            return false;
        } else if (mCancel) {
            showInfo("mCancel == true in writeOpCode");
            return false;
        } else {
            return true;
        }
    }

    protected byte[] readNotificationResponse() {
        try {
            // Waits for a stored reply and returns it without clearing it; callers clear
            // mReceivedData before each request. After the wait it returns null on error,
            // disconnect or cancel, checked in that order, and also returns null on interrupt.
            synchronized (mLock) {
                while (mReceivedData == null && mConnect && mError == 0 && !mCancel) {
                    mLock.wait();

                }
            }

        } catch (final InterruptedException e) {
            showInfo("Sleeping interrupted");
            return null;
        }

        if (mError != 0) {
            showInfo("mError != 0 in readNotificationResponse");
            return null;
        } else if (!mConnect) {
            showInfo("mConnect == false in readNotificationResponse");
            return null;
        } else if (mCancel) {
            showInfo("mCancel == true in readNotificationResponse");
            return null;
        } else {
            return mReceivedData;
        }
    }

    private boolean WriteInitPacket(final BluetoothGattCharacteristic characteristic, byte[] buffer, int length) {

        // Writes one init packet chunk without response and, unlike WritePacket, waits until
        // onCharacteristicWrite clears mInitPacketInProgress, so the chunks go out one at a time
        // in order.
        byte[] locBuffer = buffer;
        if (buffer.length != length) {
            locBuffer = new byte[length];
            System.arraycopy(buffer, 0, locBuffer, 0, length);
        }

        mReceivedData = null;
        mError = 0;
        mInitPacketInProgress = true;

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(locBuffer);
        showInfo("Sending init packet (Value = " + parse(locBuffer) + ")");
        mGatt.writeCharacteristic(characteristic);

		/*
		 * Wait for the response
		 */
        try {
            synchronized (mLock) {
                while (mInitPacketInProgress && mConnect && mError == 0 && !mCancel) {
                    mLock.wait();
                }
            }
        } catch (final InterruptedException e) {
            showInfo("Sleeping interrupted");
            return false;
        }
        if (mError != 0) {
            showInfo("Unable to write Init DFU Parameters");
            return false;
        } else if (!mConnect) {
            showInfo("Unable to write Init DFU Parameters: device disconnected");
            return false;
        } else if (mCancel) {
            showInfo("Unable to write Init DFU Parameters: mCancel");
            return false;
        } else {
            return true;
        }
    }

    public void notifyAllLock() {
        // Wakes every thread waiting on mLock; notifyAll needs the monitor held. Each waiter
        // rechecks its own condition, so an extra call only makes it check again.
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * A checksum reply: the device's offset and CRC32, held as ints built from UINT32 fields.
     */
    private class ObjectChecksum {
        protected int offset;
        protected int CRC32;
    }

    /**
     * Adds the maximum object size from the select reply.
     */
    private class ObjectInfo extends ObjectChecksum {
        protected int maxSize;
    }

    protected static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Hex text for logs: each byte becomes two uppercase digits, with dashes between bytes, so the
     * result is length * 3 - 1 characters; {0x0A, 0xFF} gives 0A-FF. Null or empty input gives an
     * empty string.
     */
    protected String parse(final byte[] data) {
        if (data == null)
            return "";
        final int length = data.length;
        if (length == 0)
            return "";

        final char[] out = new char[length * 3 - 1];
        for (int j = 0; j < length; j++) {
            int v = data[j] & 0xFF;
            out[j * 3] = HEX_ARRAY[v >>> 4];
            out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            if (j != length - 1)
                out[j * 3 + 2] = '-';
        }
        return new String(out);
    }

    private void showInfo(String info) {
        Log.d("MinttiDfuManager", info);
    }

}

/*
 * Manages one BLE stethoscope-style link as a singleton: it owns the adapter, the scanner and a
 * single BleConnection, hands scanning to the BleScanner singleton, and relays connection events
 * to the registered listeners. After services are discovered, it picks the needed characteristics
 * by UUID, tells the listeners the device is connected, and polls the parameter characteristic
 * until the device confirms it. Audio notifications are queued onto a single worker thread, which
 * splits each packet by its length into speaker and microphone parts, decodes them and runs them
 * through AlgoManager, HandleRawData and HandleHeartRate before delivering them to
 * IAudioDataCallback. Call init first, then connect, and use the notify and read methods only
 * after onConnectSuccess.
 */
package com.kl.minttisdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.kl.minttisdk.algo.AlgoManager;
import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;
import com.kl.minttisdk.ble.callback.IAudioPacketLossListener;
import com.kl.minttisdk.ble.callback.IBleConnectStatusListener;
import com.kl.minttisdk.ble.callback.IBleNotifyResponse;
import com.kl.minttisdk.ble.callback.IBleReadResponse;
import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.ble.callback.IBleWriteResponse;
import com.kl.minttisdk.ble.callback.IDeviceBatteryListener;
import com.kl.minttisdk.ble.callback.IFirmwareInfoCallback;
import com.kl.minttisdk.ble.callback.IHeartRateListener;
import com.kl.minttisdk.ble.callback.IModeSwitchListener;
import com.kl.minttisdk.ble.data.HandleHeartRate;
import com.kl.minttisdk.ble.data.HandleRawData;
import com.kl.minttisdk.utils.ArrayUtils;
import com.kl.minttisdk.utils.DecodeAudioDataUtils;
import com.kl.minttisdk.utils.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: BLE管理类 封装了BLE扫描 连接 断开 分发数据等功能
 * 建议封装成单例使用
 */
public class BleManager {

    /**
     * Listeners receive connect, fail, disconnect and parameter-update events. The copy-on-write
     * list lets a listener add or remove itself from inside a callback without disturbing the loop
     * that is calling it.
     */
    private final List<IBleConnectStatusListener> connectionListenerList = new CopyOnWriteArrayList<>();//连接状态监听list
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private BleConnection bleConnection;
    /**
     * Work buffers of the audio pipeline; the worker thread overwrites them for each packet and
     * unNotifyAudioData sets them back to null.
     */
    private byte[] micAudioArr = null;
    private byte[] spkAudioArr = null;
    private short[] decodeSpkArr = null;

    /**
     * The worker thread reads this for every packet; while it is null, packets are dropped before
     * decoding, so no packet loss is reported either.
     */
    public void setAudioDataCallback(IAudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    public void setPacketLossListener(IAudioPacketLossListener packetLossListener) {
        this.packetLossListener = packetLossListener;
    }

    /**
     * These hold the latest packet's decoded and processed arrays and are not cleared between
     * packets, so a packet whose length matches no layout is processed again with the previous
     * packet's arrays.
     */
    private short[] decodeMicArr = null;
    private short[] aecOut = null;
    private short[] gainResultData = null;
    /**
     * The single worker thread keeps packets in arrival order. It is created on each successful
     * audio subscription and shut down and nulled on unsubscribe; every swap happens under this
     * object's lock.
     */
    private ExecutorService handleExecutorService;
    private HandleHeartRate handleHeartRate;
    /**
     * Passed to the gain step for every packet; only mode-switch notifications from the device
     * change it.
     */
    private EchoMode curEchoMode = EchoMode.MODE_BELL_ECHO; //默认钟声回声

    private AlgoManager algoManager = AlgoManager.getInstance();
    /**
     * These characteristic references are filled by onServicesDiscovered and stay null until then;
     * each method that uses one checks for null and otherwise does nothing.
     */
    private BluetoothGattCharacteristic charaAudioData; //数据characteristic
    private BluetoothGattCharacteristic charaParam; //参数更新characteristic
    private BluetoothGattCharacteristic charaHeartRate; //心率characteristic
    private BluetoothGattCharacteristic charaModeSwitch; //模式切换characteristic
    private BluetoothGattCharacteristic charaFirmInfo; //固件信息characteristic
    private BluetoothGattCharacteristic charaBattery; //电量信息
    /**
     * Serial of the last 158-byte packet: -2 means none has been seen in this session, and -1
     * means the last serial was 0xff, so 0 is the next one expected.
     */
    private int mPrevSerial = -2;
    private IAudioPacketLossListener packetLossListener = null;
    private IAudioDataCallback audioDataCallback = null;

    private BleManager() {
    }

    public static BleManager getInstance() {
        return BluetoothLeServiceHolder.instance;
    }

    /**
     * 通过静态内部类 达到懒加载+单例目的
     * 静态内部类第一次被加载的时候才会初始化instance对象
     * 而它的第一初始化因为是static类型的 保证在内存里面只有一份instance对象
     */
    private static class BluetoothLeServiceHolder {
        private static final BleManager instance = new BleManager();
    }

    /**
     * Must run before anything else: isSupportBle reads mContext, and connect, disconnect and the
     * data methods use bleConnection without a null check. bleConnection is created only when the
     * system returns a BluetoothManager. The scanner is also handed to BleScanner so both use the
     * same one.
     */
    public final void init(@NonNull Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            bleConnection = new BleConnection(context);
            BleScanner.getInstance().setBluetoothLeScanner(bluetoothLeScanner);
        }
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public final BluetoothLeScanner getBluetoothLeScanner() {
        return bluetoothLeScanner;
    }

    //region about bluetooth start
    public final boolean isSupportBluetooth() {
        return (bluetoothAdapter != null);
    }

    public final boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public final boolean isBluetoothEnable() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    public final void openBluetooth(Fragment context, int requestCode) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivityForResult(intent, requestCode);
    }

    public final void openBluetooth(AppCompatActivity context, int requestCode) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivityForResult(intent, requestCode);
    }

    public final void openLocationSetting(Fragment context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivityForResult(intent, requestCode);
    }

    public final void openLocationSetting(AppCompatActivity context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivityForResult(intent, requestCode);
    }
    //endregion

    //region about ble scan start

    /**
     * 开始扫描
     * @param bleScanCallback 扫描回调
     */
    public final void startScan(IBleScanCallback bleScanCallback) {
        // The adapter may not have had a scanner at init, for example while Bluetooth was off, so
        // it is fetched again here and shared with BleScanner; with still no scanner the call does
        // nothing.
        if (bluetoothLeScanner == null && bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            BleScanner.getInstance().setBluetoothLeScanner(bluetoothLeScanner);
        }
        if (bluetoothLeScanner != null) {
            BleScanner.getInstance().startScan(bleScanCallback);
        }
    }

    public final void stopScan() {
        if (bluetoothLeScanner == null && bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            BleScanner.getInstance().setBluetoothLeScanner(bluetoothLeScanner);
        }
        if (bluetoothLeScanner != null) {
            BleScanner.getInstance().stopScan();
        }
    }

    public boolean isScanning() {
        return BleScanner.getInstance().isScanning();
    }

    /**
     * 判断是否已经连接上蓝牙
     *
     * @return true:连接
     * false:未连接
     */
    public final boolean isConnected() {
        if (bleConnection != null) {
            return bleConnection.isConnected();
        } else {
            return false;
        }
    }
    //endregion

    //region about ble connection start
    public final void addConnectionListener(@NonNull IBleConnectStatusListener connectStatusListener) {
        // A listener already in the list is not added again, so it receives each event once.
        if (!connectionListenerList.contains(connectStatusListener)) {
            connectionListenerList.add(connectStatusListener);
        }
    }

    public final void removeConnectionListener(@NonNull IBleConnectStatusListener connectStatusListener) {
        connectionListenerList.remove(connectStatusListener);
    }

    /**
     * Both connect overloads re-point the one shared connection at the new device and attach the
     * internal listener, so only one device is handled at a time.
     */
    public final void connect(@NonNull BleDevice bleDevice) {
        bleConnection.setBluetoothDevice(bleDevice.getBluetoothDevice());
        bleConnection.setBleConnectionListener(this.bleConnectionListener);
        bleConnection.connect();
    }

    public final void connect(@NonNull String mac) {
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
        if (bluetoothDevice != null) {
            bleConnection.setBluetoothDevice(bluetoothDevice);
            bleConnection.setBleConnectionListener(this.bleConnectionListener);
            bleConnection.connect();
        }
    }

    public final void disconnect() {
        bleConnection.disconnection();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bleConnection.getBluetoothGatt().getDevice();
    }

    /**
     * Bridges BleConnection to the public listeners. Success is reported to them from
     * onServicesDiscovered, not from onConnectSuccess, so they hear about it only once the
     * characteristics are known.
     */
    private final BleConnection.IBleConnectionListener bleConnectionListener = new BleConnection.IBleConnectionListener() {
        @Override
        public void onConnectSuccess(String mac) {
        }

        @Override
        public void onConnectFailed(String mac,int status) {
            // Both connection failure and disconnect release the algorithm. The executor and
            // notify state are left as they were until unNotifyAudioData is called or the audio
            // is subscribed again.
            algoManager.releaseAlgo();
            for (IBleConnectStatusListener connectStatusListener : connectionListenerList) {
                connectStatusListener.onConnectFail(mac,status);
            }
        }

        @Override
        public void onDisconnected(String mac, boolean isActiveDisconnect, int status) {
            LogUtils.d("BleManager","onDisconnected: "+isActiveDisconnect);
            algoManager.releaseAlgo();
            for (IBleConnectStatusListener connectStatusListener : connectionListenerList) {
                connectStatusListener.onDisConnected(mac, isActiveDisconnect,status);
            }
        }

        // Each characteristic is matched by its full UUID string. If the same UUID appears again,
        // the later one replaces the earlier one, and any characteristic that is not found stays
        // null.
        @Override
        public void onServicesDiscovered(String mac, @NonNull List<BluetoothGattService> gattServiceList) {
            for (BluetoothGattService gattService : gattServiceList) {
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    //数据characteristic 
                    if (characteristic.getUuid().toString().equals("00000003-0000-1000-8000-00805f9b34fb")) {
                        charaAudioData = characteristic;
                    }//参数下发characteristic
                    else if (characteristic.getUuid().toString().equals("00000004-0000-1000-8000-00805f9b34fb")) {
                        charaParam = characteristic;
                    }//返回心率characteristic
                    else if (characteristic.getUuid().toString().equals("00000005-0000-1000-8000-00805f9b34fb")) {
                        charaHeartRate = characteristic;
                    }
                    //模式切换characteristic
                    else if (characteristic.getUuid().toString().equals("00000008-0000-1000-8000-00805f9b34fb")) {
                        charaModeSwitch = characteristic;
                    }
                    //固件信息characteristic
                    else if (characteristic.getUuid().toString().equals("00000007-0000-1000-8000-00805f9b34fb")) {
                        charaFirmInfo = characteristic;
                    }
                    //电池电量信息characteristic
                    else if(characteristic.getUuid().toString().equals("00002a19-0000-1000-8000-00805f9b34fb")){
                        charaBattery = characteristic;
                    }
                }
            }
            // Listeners are told only after the scan above, so calls they make from
            // onConnectSuccess find the characteristic fields already set.
            for (IBleConnectStatusListener connectStatusListener : connectionListenerList) {
                connectStatusListener.onConnectSuccess(mac);
            }
            //连接成功 读取参数更新状态
            readUpdateParam();
        }
    };

    //读取参数更新状态
    private void readUpdateParam() {
        // Without a parameter characteristic, neither onUpdateParamsSuccess nor onUpdateParamsFail
        // is ever sent.
        if (charaParam != null) {
            bleConnection.readCharacteristic(charaParam, new IBleReadResponse() {
                @Override
                public void onReadSuccess(byte[] data) {
                    // The device answers "ok" once its parameters are set: this succeeds if byte 0
                    // is 'o' or byte 1 is 'k', so a reply needs at least 2 bytes. Any other value
                    // triggers another read with no retry limit, until the device reports it or a
                    // read fails.
                    if (data[0] == 'o' || data[1] == 'k'){
                        LogUtils.d("BleManager","参数更新成功");
                        for (IBleConnectStatusListener connectStatusListener : connectionListenerList) {
                            connectStatusListener.onUpdateParamsSuccess();
                        }
                    }else {
                        LogUtils.d("BleManager","读取参数更新");
                        readUpdateParam();
                    }

                }

                @Override
                public void onReadFailed() {
                    LogUtils.d("BleManager","读取参数更新失败");
                    for (IBleConnectStatusListener connectStatusListener : connectionListenerList) {
                        connectStatusListener.onUpdateParamsFail();
                    }
                }
            });
        }
    }
    //endregion

    //region about data exchange

    /**
     * 开启电池电量读取
     * @param batteryListener 电量回调
     */
    public void notifyBattery(IDeviceBatteryListener batteryListener) {
        // Each notification passes byte 0 of the value to the listener as the battery level; the
        // listener given here stays captured by the anonymous callback.
        if (charaBattery != null) {
            bleConnection.notification(charaBattery, new IBleNotifyResponse() {
                @Override
                public void onNotifySuccess() {

                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    if(batteryListener != null){
                        batteryListener.onBattery(data[0]);
                    }
                }

                @Override
                public void onNotifyFailed() {

                }
            });
        }
    }

    /**
     * 取消电池电量读取
     */
    public void unNotifyBattery(){
        if (charaBattery != null) {
            bleConnection.unNotification(charaBattery);
        }
    }

    /**
     * 读取电池电量
     * @param batteryListener 电量回调
     */
    public void readBattery(IDeviceBatteryListener batteryListener){
        // One-off read of the same characteristic; a failed read is not reported to the listener.
        if (charaBattery != null){
            bleConnection.readCharacteristic(charaBattery, new IBleReadResponse() {
                @Override
                public void onReadSuccess(byte[] data) {
                    LogUtils.d("BleManager","battery = "+data[0]);
                    if(batteryListener != null){
                        batteryListener.onBattery(data[0]);
                    }
                }

                @Override
                public void onReadFailed() {

                }
            });
        }
    }

    /**
     * 开启接收音频数据
     */
    public void notifyAudioData() {
        // The pipeline is set up in onNotifySuccess, not here, so packets that arrive before the
        // subscription is confirmed are dropped by the algorithm check below.
        if (charaAudioData != null) {
            bleConnection.notification(charaAudioData, new IBleNotifyResponse() {
                @Override
                public void onNotifySuccess() {
                    // Resetting to -2 makes the first 158-byte packet of a new session set the
                    // baseline instead of reporting a loss. A fresh executor is needed because
                    // unNotifyAudioData shuts the old one down and nulls it; one left from an
                    // earlier subscription is shut down here.
                    mPrevSerial = -2;
                    synchronized (BleManager.this) {
                        if (handleExecutorService != null) {
                            handleExecutorService.shutdownNow();
                        }
                        handleExecutorService = Executors.newSingleThreadExecutor();
                    }
                    // The algorithm is initialised only after the executor exists, and that
                    // initialisation opens the gate in onCharacteristicChanged, so the first
                    // accepted packet always finds a worker.
                    algoManager.initAlgo();  //初始化算法
                    HandleRawData.getInstance().reset(); //初始化数据操作
                    // Created once and reused across subscriptions; it reports rates to
                    // heartRateListener.
                    if (handleHeartRate == null) {
                        handleHeartRate = new HandleHeartRate(heartRateListener);
                    }
                    handleHeartRate.startHandleHr();
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // Packets are queued only while the algorithm is initialised; once
                    // unNotifyAudioData or a disconnect releases it, incoming packets are dropped
                    // here.
                    if (data != null && algoManager.getIsAlgoInit()) {
                        handleData(data);
                    }
                }

                @Override
                public void onNotifyFailed() {

                }
            });
        }
    }

    /**
     * 取消接收音频数据
     */
    public void unNotifyAudioData() {
        // Releasing the algorithm first makes both the notification gate and the worker's own
        // check reject packets while the executor shuts down; shutdownNow also interrupts a packet
        // that is already being processed.
        algoManager.releaseAlgo();
        synchronized (this) {
            if (handleExecutorService != null && !handleExecutorService.isShutdown()) {
                handleExecutorService.shutdownNow();
                handleExecutorService = null;
            }
        }
        // The buffers and the HandleRawData state are reset only when the audio characteristic is
        // known.
        if (charaAudioData != null) {
            bleConnection.unNotification(charaAudioData);
            micAudioArr = null;
            spkAudioArr = null;
            decodeSpkArr = null;
            decodeMicArr = null;
            aecOut = null;
            gainResultData = null;
            HandleRawData.getInstance().reset();
        }
        // The handler object is kept, and the next successful audio subscription restarts it.
        if(handleHeartRate!= null){
            handleHeartRate.stopHandleHr();
        }
    }

    /**
     * 监听模式切换
     * @param modeSwitchListener 模式更新回调
     */
    public void notifyModeSwitch(IModeSwitchListener modeSwitchListener) {
        if (charaModeSwitch != null) {
            bleConnection.notification(charaModeSwitch, new IBleNotifyResponse() {
                @Override
                public void onNotifySuccess() {

                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    if (modeSwitchListener != null) {
                        // Byte 0 is compared with each EchoMode code, and an unknown value changes
                        // nothing. curEchoMode is updated only here, and only when a listener was
                        // given.
                        if (data[0] == EchoMode.MODE_BELL_ECHO.getMode()) {
                            modeSwitchListener.onModeSwitch(EchoMode.MODE_BELL_ECHO);
                            curEchoMode = EchoMode.MODE_BELL_ECHO;
                        } else if (data[0] == EchoMode.MODE_DIAPHRAGM_ECHO.getMode()) {
                            modeSwitchListener.onModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
                            curEchoMode = EchoMode.MODE_DIAPHRAGM_ECHO;
                        }
                    }
                    LogUtils.d("BleManager", "onCharacteristicChanged:" + data[0]);
                }

                @Override
                public void onNotifyFailed() {

                }
            });
        }
    }

    /**
     * 发送模式切换
     * @param echoMode 模式
     */
    public void setEchoModeSwitch(EchoMode echoMode) {
        if (charaModeSwitch != null) {
            // The mode code is sent as one byte. This write does not change curEchoMode; that
            // happens when the device later sends a mode-switch notification.
            bleConnection.write(charaModeSwitch, new byte[]{(byte) echoMode.getMode()}, new IBleWriteResponse() {
                @Override
                public void onWriteSuccess() {
                    LogUtils.d("BleManager", "onWriteSuccess:" + echoMode.name());
                }

                @Override
                public void onWriteFailed() {
                    LogUtils.d("BleManager", "onWriteFailed:" + echoMode.name());
                }
            });
        }
    }

    /**
     * 读取设备固件信息
     * @param firmwareInfoCallback 固件信息回调
     */
    public void readFirmwareInfo(IFirmwareInfoCallback firmwareInfoCallback) {
        if (charaFirmInfo != null) {
            bleConnection.readCharacteristic(charaFirmInfo, new IBleReadResponse() {
                @Override
                public void onReadSuccess(byte[] data) {
                    if (firmwareInfoCallback != null) {
                        // new String(data) decodes the bytes with the platform default charset.
                        firmwareInfoCallback.onFirmwareInfo(new String(data));
                    }
                }

                @Override
                public void onReadFailed() {

                }
            });
        }
    }

    /**
     * 处理发送过来的数据
     */
    private synchronized void handleData(byte[] data) {
        if(handleExecutorService != null && !handleExecutorService.isShutdown()){
            handleExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Both checks are repeated on the worker because the algorithm or the callback
                    // may change between queueing and running.
                    if(audioDataCallback != null && algoManager.getIsAlgoInit()){
                        // 150-byte layout: bytes 0..29 are speaker data and 30..149 microphone
                        // data; speaker bytes go through decodeSpkData, while microphone bytes are
                        // only converted to shorts.
                        if (data.length == 150) {
                            spkAudioArr = new byte[30];
                            micAudioArr = new byte[120];
                            System.arraycopy(data, 0, spkAudioArr, 0, spkAudioArr.length);  //扬声器数据
                            System.arraycopy(data, 30, micAudioArr, 0, micAudioArr.length); //麦克风数据
                            decodeSpkArr = DecodeAudioDataUtils.getInstance().decodeSpkData(spkAudioArr);
                            decodeMicArr = ArrayUtils.byte2ShortArray(micAudioArr);
                        } else if (data.length == 180) {
                            micAudioArr = new byte[90];
                            spkAudioArr = new byte[90];
                            System.arraycopy(data, 0, micAudioArr, 0, micAudioArr.length);
                            System.arraycopy(data, 90, spkAudioArr, 0, spkAudioArr.length);
                            decodeSpkArr = DecodeAudioDataUtils.getInstance().decodeSpkData(spkAudioArr);
                            decodeMicArr = DecodeAudioDataUtils.getInstance().decodeMicData(micAudioArr);
                        } else if (data.length == 508) {
                            byte[] micArr = new byte[400];
                            byte[] spkArr = new byte[100];
                            System.arraycopy(data, 8, micArr, 0, micArr.length);
                            System.arraycopy(data, 408, spkArr, 0, spkArr.length);
                            decodeMicArr = ArrayUtils.byte2ShortArray(micArr);
                            decodeSpkArr = DecodeAudioDataUtils.getInstance().decodeSpkData(spkArr);
                        } else if(data.length == 158)
                        {
                            // 158-byte layout: byte 2 is a serial read as unsigned 0..255, bytes
                            // 8..37 are speaker data and 38..157 microphone data.
                            int serial = data[2] & 0xFF;
                            // A loss is any serial other than the previous one plus one, and it
                            // triggers one call per gap however many packets are missing; for
                            // example, 5 followed by 7 triggers one call. After 255 the previous
                            // value becomes -1, so 0 follows without a loss. The packet is still
                            // processed.
                            if(mPrevSerial != -2 && mPrevSerial+1 != serial && packetLossListener != null)
                                packetLossListener.onPacketLoss();
                            if(serial == 0xff)
                                mPrevSerial = -1;
                            else
                                mPrevSerial = serial;
                            spkAudioArr = new byte[30];
                            micAudioArr = new byte[120];
                            System.arraycopy(data, 8, spkAudioArr, 0, spkAudioArr.length);
                            System.arraycopy(data, 38, micAudioArr, 0, micAudioArr.length);
                            decodeSpkArr = DecodeAudioDataUtils.getInstance().decodeSpkData(spkAudioArr);
                            decodeMicArr = ArrayUtils.byte2ShortArray(micAudioArr);
                        }
                        // onSpkData and onMicData fire even when echo cancellation or the gain
                        // step returns null; onProcessData fires only when both succeed.
                        if (decodeMicArr != null && decodeSpkArr != null) {
                            aecOut = algoManager.aecProcessData(decodeMicArr, decodeSpkArr);
                            if (aecOut != null) {
                                gainResultData = HandleRawData.getInstance().clipDistortionAndAutoGain(aecOut, curEchoMode);
                                if (gainResultData != null) {
                                    // The heart-rate handler gets the gained data before noise
                                    // suppression runs on it; onProcessData then gets the array
                                    // after noiseSuppressionProcess has been given it.
                                    handleHeartRate.handleHeartRate(gainResultData);
                                    algoManager.noiseSuppressionProcess(gainResultData);
                                    audioDataCallback.onProcessData(gainResultData);
                                }
                            }
                            audioDataCallback.onSpkData(decodeSpkArr);
                            audioDataCallback.onMicData(decodeMicArr);
                        }
                    }
                }
            });
        }
    }

    /**
     * 发送心率
     * @param heartRate 心率值
     */
    private void writeHeartRate(int heartRate){
        if(charaHeartRate != null){
            // The rate is written as a 16-bit unsigned value without a response, so a failed write
            // goes unnoticed.
            bleConnection.writeUInt16NoResponse(charaHeartRate,heartRate);
        }
    }

    /**
     * Receives rates computed by HandleHeartRate; each one goes to the audio callback if one is
     * set and is written back to the device in every case.
     */
    private final IHeartRateListener heartRateListener = new IHeartRateListener() {
        @Override
        public void onHeartRate(int heartRate) {
            if(audioDataCallback != null){
                audioDataCallback.onHeartRate(heartRate);
            }
            writeHeartRate(heartRate);
        }
    };
    //endregion

}

/*
 * Wraps the BluetoothLeScanner that BleManager supplies as a singleton scan callback. startScan
 * registers this object with the system scanner and stores one client callback; each result is
 * then wrapped in a BleDevice with its RSSI and raw scan record and forwarded until stopScan or a
 * scan failure.
 */
package com.kl.minttisdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import androidx.annotation.NonNull;

import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.utils.LogUtils;

/**
 * @Description: BLE扫描器
 *
 */
public class BleScanner extends ScanCallback {
    private IBleScanCallback mIBleScanCallback;
    private boolean isScanning = false;
    private BluetoothLeScanner bluetoothLeScanner;

    private BleScanner() {
    }

    private static class BleScannerInstance {
        private static final BleScanner INSTANCE = new BleScanner();
    }

    public static BleScanner getInstance() {
        return BleScannerInstance.INSTANCE;
    }

    public void setBluetoothLeScanner(BluetoothLeScanner bluetoothLeScanner){
        this.bluetoothLeScanner = bluetoothLeScanner;
    }

    /**
     * A second call while scanning is ignored and keeps the first callback; with no scanner set,
     * it throws RuntimeException before the scanning flag is set.
     */
    public final void startScan(@NonNull IBleScanCallback bleScanCallback) {
        if (isScanning) {
            LogUtils.d("BleScanner", "Already scanning");
            return;
        }
        mIBleScanCallback = bleScanCallback;
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(this);
        } else {
            throw new RuntimeException("bluetoothLeScanner is null");
        }
        setScanning(true);
        LogUtils.d("BleScanner", "startScan");
    }

    public final void stopScan() {
        setScanning(false);
        // Clearing the client callback stops results that arrive during the stop from being
        // forwarded.
        mIBleScanCallback = null;
        if(bluetoothLeScanner != null){
            bluetoothLeScanner.stopScan(this);
        }
        LogUtils.d("BleScanner", "stopScan");
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Clearing the flag lets a later startScan go through instead of being refused as a
        // duplicate.
        setScanning(false);
        if (mIBleScanCallback != null) {
            mIBleScanCallback.onScanFailed(errorCode);
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if(result != null){
            final BluetoothDevice bluetoothDevice = result.getDevice();
            if(bluetoothDevice != null){
                BleDevice bleDevice = new BleDevice(bluetoothDevice,result.getRssi(),result.getScanRecord().getBytes());
                if (mIBleScanCallback != null) {
                    mIBleScanCallback.onScanResult(bleDevice);
                }
            }
        }
    }

    private synchronized void setScanning(boolean isScanning) {
        this.isScanning = isScanning;
    }

    public boolean isScanning() {
        return isScanning;
    }
}

package com.kl.minttisdk.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, with its signal strength and advertising record.
 */
public class BleDevice {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;
    /**
     * Kept as passed, without a copy.
     */
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * The address the connection callbacks later report for this device.
     */
    public String getMac() {
        return bluetoothDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}

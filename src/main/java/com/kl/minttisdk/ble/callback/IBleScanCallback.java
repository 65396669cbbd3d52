/*
 * Scan listener receiving each found BleDevice, or an integer reason when scanning fails.
 */
package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.ble.BleDevice;

public interface IBleScanCallback {
    void onScanResult(BleDevice bleDevice);
    void onScanFailed(int reason);
}

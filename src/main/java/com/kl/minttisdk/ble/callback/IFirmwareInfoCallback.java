/*
 * Single-method callback that receives the firmware version as a string.
 */
package com.kl.minttisdk.ble.callback;

public interface IFirmwareInfoCallback {
    void onFirmwareInfo(String firmVer);
}

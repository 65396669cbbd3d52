/*
 * Single-method listener that receives the current battery value as an int.
 */
package com.kl.minttisdk.ble.callback;

public interface IDeviceBatteryListener {
    void onBattery(int curBattery);
}

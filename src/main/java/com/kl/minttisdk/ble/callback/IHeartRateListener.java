/*
 * Receives each heart-rate value as an int; HandleHeartRate calls it from its worker thread.
 */
package com.kl.minttisdk.ble.callback;

public interface IHeartRateListener {
    void onHeartRate(int rate);
}

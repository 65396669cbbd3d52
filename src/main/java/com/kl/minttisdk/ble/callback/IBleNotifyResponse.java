/*
 * Notification subscription callbacks: success, failure, and each changed characteristic value as
 * raw bytes.
 */
package com.kl.minttisdk.ble.callback;

public interface IBleNotifyResponse {
    void onNotifySuccess();
    void onCharacteristicChanged(byte []value);
    void onNotifyFailed();
}

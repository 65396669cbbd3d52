/*
 * Outcome of a read: the raw bytes on success, or a failure signal.
 */
package com.kl.minttisdk.ble.callback;

public interface IBleReadResponse {
    void onReadSuccess(byte []value);
    void onReadFailed();
}

/*
 * Firmware upgrade listener: current and maximum progress values, stage notifications, and
 * completion signals.
 */
package com.kl.minttisdk.ble.callback;

public interface IUpgradeFirmListener {
    void curProgress(int curProgress);
    void maxProgress(int maxProgress);

    void enterDfu();
    void sendInitPkg();
    void sendFirmware();

    void updateSuccess();
    void transferOver();
}

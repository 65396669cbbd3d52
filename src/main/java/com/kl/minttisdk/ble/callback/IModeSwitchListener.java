package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.bean.EchoMode;

/**
 * Notified when the device switches its echo mode.
 */
public interface IModeSwitchListener {
    /**
     * modeSwitch
     * @param mode EchoMode
     */
    void onModeSwitch(EchoMode mode);
}

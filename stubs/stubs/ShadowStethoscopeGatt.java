/*
 * Routes each BluetoothGatt request to the Stethoscope registered at the device's address; with
 * none registered, requests return false and getServices returns an empty list.
 * setCharacteristicNotification ignores both arguments, so only the descriptor write decides what
 * gets notified.
 */
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.List;

/**
 * Part of the stand-in stethoscope: the phone's BluetoothGatt, which hands each GATT request to
 * the Stethoscope at its address. Registered in src/test/resources/robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class ShadowStethoscopeGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    private Stethoscope stethoscope() {
        return Stethoscope.at(gatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        Stethoscope stethoscope = stethoscope();
        return stethoscope != null && stethoscope.discoverServices(gatt);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        Stethoscope stethoscope = stethoscope();
        return stethoscope != null ? stethoscope.getServices(gatt) : Collections.<BluetoothGattService>emptyList();
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return stethoscope() != null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Stethoscope stethoscope = stethoscope();
        return stethoscope != null && stethoscope.read(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Stethoscope stethoscope = stethoscope();
        return stethoscope != null && characteristic.getValue() != null
                && stethoscope.write(gatt, characteristic, characteristic.getValue().clone());
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        Stethoscope stethoscope = stethoscope();
        return stethoscope != null && stethoscope.writeDescriptor(gatt, descriptor, descriptor.getValue());
    }

    @Implementation
    @Override
    protected void disconnect() {
        Stethoscope stethoscope = stethoscope();
        if (stethoscope != null) {
            stethoscope.disconnect(gatt);
        }
    }
}

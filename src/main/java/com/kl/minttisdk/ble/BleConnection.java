/*
 * Wraps one BluetoothGatt link: connect and disconnection drive it, and gattCallback turns the
 * stack's callbacks into calls on IBleConnectionListener. Each read, write and descriptor write
 * becomes a GattRequest. At most one request is in flight, held in currentRequest. The read, write
 * and descriptor-write callbacks finish it through onRequestDone, which then sends the next.
 * Notified values are routed by characteristic UUID to the response that notification registered.
 * A disconnect clears the queue, the in-flight request and the routing map, and closes the GATT.
 */
package com.kl.minttisdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.kl.minttisdk.ble.callback.IBleNotifyResponse;
import com.kl.minttisdk.ble.callback.IBleReadResponse;
import com.kl.minttisdk.ble.callback.IBleWriteResponse;
import com.kl.minttisdk.utils.LogUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: GATT连接 封装了连接 断开 读写 通知
 * Android takes one GATT request at a time, so reads, writes and descriptor writes wait in a queue
 * and each is sent when the previous one's callback has come.
 */
public class BleConnection {
    /**
     * The Client Characteristic Configuration descriptor; writing it turns the device's
     * notifications or indications on or off.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface IBleConnectionListener {
        void onConnectSuccess(String mac);

        void onConnectFailed(String mac, int status);

        void onDisconnected(String mac, boolean isActiveDisconnect, int status);

        void onServicesDiscovered(String mac, List<BluetoothGattService> gattServiceList);
    }

    /**
     * One GATT request: send returns false when the stack refuses it.
     */
    private abstract static class GattRequest {
        /**
         * Called with currentRequest already set to this request; returning false makes sendNext
         * report a failure and move on.
         */
        abstract boolean send(BluetoothGatt gatt);

        /**
         * The default ignores the outcome; it serves requests whose caller waits for no answer.
         */
        void onResult(boolean success, byte[] value) {
        }
    }

    private final Context mContext;
    /**
     * Must be set before connect().
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Must be set before connect(), since gattCallback calls it on every connection change.
     */
    private IBleConnectionListener bleConnectionListener;
    /**
     * Null until connect() and again after a disconnect closes it; stack callbacks and callers may
     * run on different threads.
     */
    private volatile BluetoothGatt bluetoothGatt;
    private volatile boolean isConnected = false;
    /**
     * Set by disconnection() and cleared by connect(); it tells the listener whether the app ended
     * the link.
     */
    private volatile boolean isActiveDisconnect = false;
    /**
     * Holds one response per characteristic UUID; registering again replaces the earlier one.
     */
    private final Map<UUID, IBleNotifyResponse> notifyResponseMap = new ConcurrentHashMap<>();
    private final Queue<GattRequest> requestQueue = new ArrayDeque<>();
    /**
     * The request that has been sent and awaits its callback; null when nothing is in flight.
     * Guarded by requestQueue's monitor.
     */
    private GattRequest currentRequest;

    public BleConnection(Context context) {
        mContext = context;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setBleConnectionListener(IBleConnectionListener bleConnectionListener) {
        this.bleConnectionListener = bleConnectionListener;
    }

    public void connect() {
        isActiveDisconnect = false;
        // autoConnect false makes one direct attempt; the outcome arrives through gattCallback,
        // not from this call.
        bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnection() {
        isActiveDisconnect = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic, IBleReadResponse response) {
        enqueue(new GattRequest() {
            @Override
            boolean send(BluetoothGatt gatt) {
                return gatt.readCharacteristic(characteristic);
            }

            @Override
            void onResult(boolean success, byte[] value) {
                if (success) {
                    response.onReadSuccess(value);
                } else {
                    response.onReadFailed();
                }
            }
        });
    }

    public void write(BluetoothGattCharacteristic characteristic, byte[] value, IBleWriteResponse response) {
        enqueue(new GattRequest() {
            @Override
            boolean send(BluetoothGatt gatt) {
                // Type and value are set only when this request's turn comes, so writes queued on
                // one characteristic each carry their own value.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }

            @Override
            void onResult(boolean success, byte[] value) {
                if (success) {
                    response.onWriteSuccess();
                } else {
                    response.onWriteFailed();
                }
            }
        });
    }

    /**
     * Writes the value as a little-endian UInt16 without response.
     */
    public void writeUInt16NoResponse(BluetoothGattCharacteristic characteristic, int value) {
        enqueue(new GattRequest() {
            @Override
            boolean send(BluetoothGatt gatt) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // Low byte first, so 0x0102 becomes {0x02, 0x01}; bits above 16 are dropped.
                characteristic.setValue(new byte[]{(byte) value, (byte) (value >> 8)});
                // Finishes through onCharacteristicWrite like any other write, and the queue waits
                // until that callback comes.
                return gatt.writeCharacteristic(characteristic);
            }
        });
    }

    public void notification(BluetoothGattCharacteristic characteristic, IBleNotifyResponse response) {
        // Registered before the descriptor write, so values sent right after enabling find their
        // response.
        notifyResponseMap.put(characteristic.getUuid(), response);
        // Uses notifications when the characteristic supports them, and indications otherwise.
        boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        enqueue(new ClientConfigRequest(characteristic, true,
                notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
            @Override
            void onResult(boolean success, byte[] value) {
                if (success) {
                    response.onNotifySuccess();
                } else {
                    // The two-argument remove drops only this response, so one registered by a
                    // later call stays.
                    notifyResponseMap.remove(characteristic.getUuid(), response);
                    response.onNotifyFailed();
                }
            }
        });
    }

    public void unNotification(BluetoothGattCharacteristic characteristic) {
        // Removed at once, so values that arrive before the descriptor write completes are no
        // longer delivered.
        notifyResponseMap.remove(characteristic.getUuid());
        enqueue(new ClientConfigRequest(characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
    }

    /**
     * Turns notifications or indications on or off and writes the 0x2902 descriptor to match.
     */
    private static class ClientConfigRequest extends GattRequest {
        private final BluetoothGattCharacteristic characteristic;
        private final boolean enable;
        private final byte[] descriptorValue;

        ClientConfigRequest(BluetoothGattCharacteristic characteristic, boolean enable, byte[] descriptorValue) {
            this.characteristic = characteristic;
            this.enable = enable;
            this.descriptorValue = descriptorValue;
        }

        @Override
        boolean send(BluetoothGatt gatt) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            // A characteristic without the descriptor, or one the stack will not enable locally,
            // is refused and fails at once.
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            descriptor.setValue(descriptorValue);
            return gatt.writeDescriptor(descriptor);
        }
    }

    private void enqueue(GattRequest request) {
        synchronized (requestQueue) {
            // With a request already in flight, this one only waits; its predecessor's callback
            // will send it.
            requestQueue.add(request);
            if (currentRequest != null) {
                return;
            }
        }
        // sendNext runs outside the lock and checks currentRequest again, in case another thread
        // started a request in between.
        sendNext();
    }

    /**
     * Sends the next request; one that the stack refuses reports its failure and the queue goes on.
     */
    private void sendNext() {
        while (true) {
            GattRequest request;
            // Read once, because a disconnect on another thread can null the field.
            BluetoothGatt gatt = bluetoothGatt;
            synchronized (requestQueue) {
                if (currentRequest != null || (request = requestQueue.poll()) == null) {
                    return;
                }
                currentRequest = request;
            }
            // No GATT or no connection counts as a refusal, so queued requests fail instead of
            // waiting forever.
            if (gatt != null && isConnected && request.send(gatt)) {
                return;
            }
            LogUtils.d("BleConnection", "request refused");
            synchronized (requestQueue) {
                // Cleared only if it is still this request, since a disconnect may already have
                // reset it.
                if (currentRequest == request) {
                    currentRequest = null;
                }
            }
            // The failure is reported outside the lock, so the response may enqueue more; the loop
            // then tries the next request.
            request.onResult(false, null);
        }
    }

    private void onRequestDone(boolean success, byte[] value) {
        GattRequest request;
        synchronized (requestQueue) {
            request = currentRequest;
            // Cleared before onResult, so a response that enqueues a request sends it at once, and
            // the sendNext below then finds it in flight and returns.
            currentRequest = null;
        }
        if (request != null) {
            request.onResult(success, value);
        }
        sendNext();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            // Service discovery follows every successful connect, and its result reaches the
            // listener via onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
                bleConnectionListener.onConnectSuccess(mac);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Whether the link had come up decides between onDisconnected and onConnectFailed.
                boolean wasConnected = isConnected;
                isConnected = false;
                synchronized (requestQueue) {
                    // Pending and in-flight requests are dropped without a result, so the next
                    // connection starts with an empty queue.
                    requestQueue.clear();
                    currentRequest = null;
                }
                notifyResponseMap.clear();
                gatt.close();
                // Nulls the field only if it still holds this GATT, so a newer connect's GATT is
                // kept.
                if (bluetoothGatt == gatt) {
                    bluetoothGatt = null;
                }
                if (wasConnected) {
                    bleConnectionListener.onDisconnected(mac, isActiveDisconnect, status);
                } else {
                    bleConnectionListener.onConnectFailed(mac, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleConnectionListener.onServicesDiscovered(gatt.getDevice().getAddress(), gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read, write and descriptor-write callbacks all finish whichever request is current,
            // which relies on only one being in flight.
            onRequestDone(status == BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onRequestDone(status == BluetoothGatt.GATT_SUCCESS, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onRequestDone(status == BluetoothGatt.GATT_SUCCESS, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Values for a UUID with no registered response are dropped.
            IBleNotifyResponse response = notifyResponseMap.get(characteristic.getUuid());
            if (response != null) {
                response.onCharacteristicChanged(characteristic.getValue());
            }
        }
    };
}

/*
 * Stand-in for the screen-casting dongle, a device that cannot run here. It is not its firmware:
 * it only plays the dongle's side of the Bluetooth LE talk, on Robolectric's Bluetooth shadows.
 * It advertises under its name, accepts the app's GATT connection, offers one service with one
 * writable, notifying characteristic, reads each frame the app writes, and answers every Wi-Fi
 * status query (AA 01 03) for the network of the last hand-off frame (AA 01 02). It can drop the
 * link on demand.
 */
package com.example.dongle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class Dongle {
    public static final int STATUS_JOINED = 0;
    public static final int STATUS_UNKNOWN_NETWORK = 1;
    public static final int STATUS_WRONG_PASSWORD = 3;
    /** What a link lost out of range reports: the supervision timeout. */
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    /** Network name to password, the networks this dongle can join. */
    private final Map<String, String> networks;
    /** Band, security, name, access point MAC and password of the last hand-off frame. */
    private byte[] handOff = new byte[104];

    public Dongle(String address, String name, Map<String, String> networks) {
        this.networks = networks;
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** One advertisement, heard by every LE scan that runs. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    public void dropLink() {
        shadowOf(device).simulateGattConnectionChange(GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(characteristic);
        link.setGattCallback(new Air(link.getGattCallback()));
        // a device answers after the connect call has returned
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(device.getAddress()));
    }

    private synchronized void receive(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattCallback app) {
        byte[] frame = characteristic.getValue();
        if (frame.length < 5 || frame[0] != (byte) 0xAA || frame[1] != 0x01
                || frame.length != 5 + ((frame[3] & 0xFF) | (frame[4] & 0xFF) << 8)) {
            return;
        }
        if (frame[2] == 0x02 && frame.length == 5 + handOff.length) {
            handOff = Arrays.copyOfRange(frame, 5, frame.length);
        } else if (frame[2] == 0x03) {
            characteristic.setValue(statusReply());
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** AA 02 03, length, status, security, MAC, 32-byte name. */
    private byte[] statusReply() {
        String name = text(2, 32);
        String password = text(40, 64);
        int status = !networks.containsKey(name) ? STATUS_UNKNOWN_NETWORK
                : networks.get(name).equals(password) ? STATUS_JOINED : STATUS_WRONG_PASSWORD;
        byte[] reply = new byte[45];
        reply[0] = (byte) 0xAA;
        reply[1] = 0x02;
        reply[2] = 0x03;
        reply[3] = (byte) (reply.length - 5);
        reply[5] = (byte) status;
        reply[6] = handOff[1];
        System.arraycopy(handOff, 34, reply, 7, 6);
        System.arraycopy(handOff, 2, reply, 13, 32);
        return reply;
    }

    /** The NUL-padded text field at offset in the hand-off. */
    private String text(int offset, int size) {
        int end = offset;
        while (end < offset + size && handOff[end] != 0) {
            end++;
        }
        return new String(handOff, offset, end - offset, StandardCharsets.UTF_8);
    }

    /** Carries the app's GATT calls to the dongle and the dongle's answers back to the app. */
    private class Air extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Air(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            receive(gatt, characteristic, app);
        }
    }
}

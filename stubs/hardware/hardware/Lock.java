// Stand-in for a bike lock (a device, not rebuilt). It advertises over Robolectric's Bluetooth
// shadows, takes each connection that a handler makes to it, and answers what is read and written
// from the state it holds. Like a real Bluetooth stack, it hands every callback on through the
// main looper, and none after the handler has closed that connection.
package hardware;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public abstract class Lock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String vendorId;
    public final BluetoothDevice device;
    /** Every value written to the lock's characteristics, in order. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    /** While true, the lock drops each connection as soon as it has made it. */
    public boolean dropsConnections;
    /** A read of this characteristic fails and leaves it without a value. */
    public UUID failingRead;

    protected final BluetoothGattService service;
    private final UUID advertisedUuid;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = Collections.synchronizedSet(new HashSet<>());
    private BluetoothGatt gatt;
    private BluetoothGattCallback handlerCallback;

    protected Lock(String mac, String name, String vendorId, UUID advertisedUuid, UUID serviceUuid) {
        this.vendorId = vendorId;
        this.advertisedUuid = advertisedUuid;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** What the hardware API sends for this lock and action ("unlock", "lock", "status"), or null. */
    public abstract JsonObject apiMessage(String action);

    /** The lock's answer to a read. */
    protected abstract byte[] read(UUID characteristic);

    /** Takes a written value and returns the GATT status of the write. */
    protected abstract int write(UUID characteristic, byte[] value);

    protected BluetoothGattCharacteristic addCharacteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Starts advertising: scans that run now and scans started later see the lock. */
    public void advertise() {
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(advertisedUuid.getLeastSignificantBits())
                .putLong(advertisedUuid.getMostSignificantBits()).array();
        byte[] record = new byte[21];
        record[0] = 17;
        record[1] = 0x07; // complete list of 128-bit service UUIDs
        System.arraycopy(uuid, 0, record, 2, 16);
        record[18] = 2;
        record[19] = 0x01; // flags
        record[20] = 0x06;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -58, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sends a notification, if the handler turned notifications on for that characteristic. */
    protected void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt connection = gatt;
        BluetoothGattCallback to = handlerCallback;
        if (notifying.contains(characteristic.getUuid())) {
            deliver(connection, () -> {
                characteristic.setValue(value);
                to.onCharacteristicChanged(connection, characteristic);
            });
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        handlerCallback = shadow.getGattCallback();
        notifying.clear();
        // Robolectric reads only a characteristic that holds a value; each read then refreshes it.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            characteristic.setValue(read(characteristic.getUuid()));
        }
        shadow.setGattCallback(new Relay(newGatt, handlerCallback));
        shadow.addDiscoverableService(service);
        main.post(() -> shadow.notifyConnection(device.getAddress()));
        if (dropsConnections) {
            main.post(() -> shadow.notifyDisconnection(device.getAddress()));
        }
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void deliver(BluetoothGatt connection, Runnable callback) {
        main.post(() -> {
            if (!shadowOf(connection).isClosed()) {
                callback.run();
            }
        });
    }

    /** Sits between the Bluetooth shadows and the handler's own callback. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt connection;
        private final BluetoothGattCallback to;

        Relay(BluetoothGatt connection, BluetoothGattCallback to) {
            this.connection = connection;
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(connection, () -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(connection, () -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
            deliver(connection, () -> to.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            deliver(connection, () -> {
                boolean fails = characteristic.getUuid().equals(failingRead);
                characteristic.setValue(fails ? null : read(characteristic.getUuid()));
                to.onCharacteristicRead(g, characteristic, fails ? BluetoothGatt.GATT_FAILURE : status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            written.add(value);
            main.post(() -> {
                int answer = write(characteristic.getUuid(), value);
                if (!shadowOf(connection).isClosed()) {
                    to.onCharacteristicWrite(g, characteristic, answer);
                }
            });
        }
    }
}

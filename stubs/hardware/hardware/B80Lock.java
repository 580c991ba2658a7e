// Stand-in for a B80 lock (a device, not rebuilt): it gathers the two-part command written to its
// rx characteristic until the frame's end (0xf2 '/'), drops a frame whose checksum is wrong, and
// answers the rest with a 20-byte 0x14 0x01 reply on its tx characteristic: success (0 for a wrong
// password), lock state ('1' locked), alarm and battery millivolts. '0' unlocks, '1' locks and '2'
// only asks.
package hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class B80Lock extends Lock {

    static final UUID ADVERTISED = UUID.fromString("8E400001-F315-4F60-9FB8-838830DAEA50");
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public final String password;
    public boolean locked;
    public int batteryMillivolts = 3950;

    private final BluetoothGattCharacteristic tx;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public B80Lock(String mac, String vendorId, String password, boolean locked) {
        super(mac, "B80LOCK-" + vendorId, vendorId, ADVERTISED, SERVICE);
        this.password = password;
        this.locked = locked;
        addCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE);
        tx = addCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The checksum rule of the B80 frames: one's complement plus one of the byte sum, past 0xF0 less 0x10. */
    static int checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        sum = ((~sum & 0xFF) + 1) & 0xFF;
        return sum > 0xF0 ? sum - 0x10 : sum;
    }

    @Override
    public JsonObject apiMessage(String action) {
        if (!action.equals("unlock")) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("password", password);
        return message;
    }

    @Override
    protected byte[] read(UUID characteristic) {
        return new byte[0];
    }

    @Override
    protected int write(UUID characteristic, byte[] value) {
        frame.write(value, 0, value.length);
        byte[] f = frame.toByteArray();
        int end = f.length;
        if (end < 24 || f[end - 2] != (byte) 0xf2 || f[end - 1] != '/') {
            return BluetoothGatt.GATT_SUCCESS;
        }
        frame.reset();
        if ((checksum(f, 2, end - 3) & 0xFF) != (f[end - 3] & 0xFF)) {
            return BluetoothGatt.GATT_SUCCESS;
        }
        String id = new String(f, 7, 6);
        String given = new String(f, 13, end - 24);
        byte command = f[end - 11];
        boolean accepted = id.equalsIgnoreCase(vendorId) && given.equals(password);
        if (accepted && command == '0') {
            locked = false;
        } else if (accepted && command == '1') {
            locked = true;
        }
        byte[] reply = new byte[20];
        System.arraycopy(f, 0, reply, 0, 4);
        reply[4] = 0x14;
        reply[5] = 0x01;
        System.arraycopy(f, 7, reply, 6, 6);
        reply[12] = command;
        reply[13] = (byte) (accepted ? 0x01 : 0x00);
        reply[14] = (byte) (locked ? '1' : '0');
        reply[15] = '0';
        reply[16] = (byte) (batteryMillivolts >> 8);
        reply[17] = (byte) batteryMillivolts;
        reply[18] = (byte) checksum(reply, 2, 18);
        reply[19] = (byte) 0xf2;
        notify(tx, reply);
        return BluetoothGatt.GATT_SUCCESS;
    }
}

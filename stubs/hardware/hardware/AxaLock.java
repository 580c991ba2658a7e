// Stand-in for an AXA lock (a device, not rebuilt): it takes the eKey segments and then the
// passkey on its control characteristic, and a passkey after the right eKey turns the lock over
// (locked to unlocked or back). Its state byte (bit 0 locked, high nibble the plugin) answers reads
// and goes out as a notification after each turn.
package hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class AxaLock extends Lock {

    public static final UUID V1_ADVERTISED = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
    public static final UUID V2_ADVERTISED = UUID.fromString("8EC91523-F315-4F60-9FB8-838830DAEA50");
    static final UUID SERVICE = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
    public static final UUID STATE = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b");
    static final UUID CONTROL = UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b");

    public final String eKey;
    public final String passkey;
    public int state;

    private final BluetoothGattCharacteristic stateCharacteristic;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public AxaLock(String mac, String vendorId, UUID advertised, String eKey, String passkey, int state) {
        super(mac, "AXA:" + vendorId, vendorId, advertised, SERVICE);
        this.eKey = eKey;
        this.passkey = passkey;
        this.state = state;
        stateCharacteristic = addCharacteristic(STATE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    @Override
    public JsonObject apiMessage(String action) {
        if (!action.equals("unlock")) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("eKey", eKey);
        message.addProperty("passkey", passkey);
        return message;
    }

    @Override
    protected byte[] read(UUID characteristic) {
        return new byte[] {(byte) state};
    }

    @Override
    protected int write(UUID characteristic, byte[] value) {
        byte[] key = hex(eKey.replace("-", ""));
        if (received.size() < key.length) {
            received.write(value, 0, value.length);
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (Arrays.equals(received.toByteArray(), key) && Arrays.equals(value, hex(passkey))) {
            state = (state & 0xF0) | ((state & 0x01) == 1 ? 0x00 : 0x01);
            notify(stateCharacteristic, new byte[] {(byte) state});
        }
        received.reset();
        return BluetoothGatt.GATT_SUCCESS;
    }
}

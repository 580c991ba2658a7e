// Stand-in for a Misanor lock (a device, not rebuilt): it answers reads of its message count
// (4 bytes, little-endian), battery voltage (2 bytes, little-endian, millivolts) and button (1 when
// a bike's pin presses it). A 16-byte code written to its AES characteristic that matches its
// unlock code fires the solenoid: the count goes up and the pin is let go; any other code fails
// the write.
package hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class MisanorLock extends Lock {

    static final UUID SERVICE = UUID.fromString("000019a2-0000-1000-8000-00805f9b34fb");
    public static final UUID BUTTON = UUID.fromString("00009f01-0000-1000-8000-00805f9b34fb");
    static final UUID AES = UUID.fromString("00009f02-0000-1000-8000-00805f9b34fb");
    public static final UUID VOLTAGE = UUID.fromString("00009f03-0000-1000-8000-00805f9b34fb");
    static final UUID COUNT = UUID.fromString("00009f04-0000-1000-8000-00805f9b34fb");

    public final String unlockCode;
    public int messageCount = 7;
    public int millivolts = 3600;
    public boolean buttonPressed;

    private final BluetoothGattCharacteristic button;

    public MisanorLock(String mac, String unlockCode, boolean buttonPressed) {
        super(mac, "MISANOR", null, SERVICE, SERVICE);
        this.unlockCode = unlockCode;
        this.buttonPressed = buttonPressed;
        addCharacteristic(COUNT, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(VOLTAGE, BluetoothGattCharacteristic.PROPERTY_READ);
        button = addCharacteristic(BUTTON,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(AES, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    @Override
    public JsonObject apiMessage(String action) {
        if (!action.equals("unlock")) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("unlockCode", unlockCode);
        return message;
    }

    @Override
    protected byte[] read(UUID characteristic) {
        if (characteristic.equals(COUNT)) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(messageCount).array();
        }
        if (characteristic.equals(VOLTAGE)) {
            return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) millivolts).array();
        }
        return new byte[] {(byte) (buttonPressed ? 1 : 0)};
    }

    @Override
    protected int write(UUID characteristic, byte[] value) {
        if (!Arrays.equals(value, hex(unlockCode))) {
            return BluetoothGatt.GATT_FAILURE;
        }
        messageCount++;
        buttonPressed = false;
        notify(button, new byte[] {0});
        return BluetoothGatt.GATT_SUCCESS;
    }
}

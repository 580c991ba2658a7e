// Stand-in for a Desi lock (a device, not rebuilt): it takes the text commands that the hardware
// API gives for it (its key, a dash and OPEN, CLOSE or STATUS) and answers with text frames such as
// <OPR><%85> (unlocked, battery 85 %) or <CLR><%85> (locked). The install command "!" gets its key
// as [key] and then the learn-success mark "*". Like the lock, it sends at most 20 bytes a
// notification.
package hardware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.JsonObject;

import java.util.UUID;

public class DesiLock extends Lock {

    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID READ = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    public final String key;
    public boolean locked;
    public int batteryPercent = 85;

    private final BluetoothGattCharacteristic readCharacteristic;

    public DesiLock(String mac, String vendorId, String key, boolean locked) {
        super(mac, vendorId, vendorId, SERVICE, SERVICE);
        this.key = key;
        this.locked = locked;
        readCharacteristic = addCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    @Override
    public JsonObject apiMessage(String action) {
        String verb = action.equals("unlock") ? "OPEN" : action.equals("lock") ? "CLOSE" : action.equals("status") ? "STATUS" : null;
        if (verb == null) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("command", key + "-" + verb);
        return message;
    }

    /** Sends text to the handler as notifications of at most 20 bytes. */
    public void send(String text) {
        byte[] bytes = text.getBytes();
        for (int start = 0; start < bytes.length; start += 20) {
            byte[] part = new byte[Math.min(20, bytes.length - start)];
            System.arraycopy(bytes, start, part, 0, part.length);
            notify(readCharacteristic, part);
        }
    }

    @Override
    protected byte[] read(UUID characteristic) {
        return new byte[0];
    }

    @Override
    protected int write(UUID characteristic, byte[] value) {
        String text = new String(value);
        if (text.equals("!")) {
            send("[" + key + "]");
            send("*");
        } else if (text.startsWith(key + "-")) {
            String verb = text.substring(key.length() + 1);
            if (verb.equals("OPEN")) {
                locked = false;
            } else if (verb.equals("CLOSE")) {
                locked = true;
            }
            send((locked ? "<CLR>" : "<OPR>") + "<%" + batteryPercent + ">");
        }
        return BluetoothGatt.GATT_SUCCESS;
    }
}

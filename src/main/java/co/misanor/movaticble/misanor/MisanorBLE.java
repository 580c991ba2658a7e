/*
 * Drives one BLE GATT connection to a lock and reports each outcome as a LocalBroadcastManager
 * broadcast, and also as a lock state to the IBleControllerCallback when built with forPinState.
 * connectToBluetoothDevice opens the connection and BluetoothCallback receives every GATT event;
 * nothing here discovers services on connect, so discoverServices must be called separately once
 * the connection is up. A successful discovery starts a read chain in which each result requests
 * the next read: message count, then battery voltage, then button state. fireSolenoid writes the
 * unlock code to the AES characteristic, and the device's answer comes back later as
 * AES_WRITE_SUCCESS or AES_WRITE_FAILED. The GATT handle and MAC address are shared between the
 * public methods and the callback, and close() clears both.
 */
package co.misanor.movaticble.misanor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.misanor.movaticble.BleLockState;
import co.misanor.movaticble.IBleControllerCallback;
import co.misanor.movaticble.services.LogEventType;
import co.misanor.movaticble.services.LogService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MisanorBLE {

    /**
     * Actions of the local broadcasts sent by broadcastUpdate; the message-count broadcast uses a
     * literal action string in onCharacteristicRead instead of one of these constants.
     */
    public static final String ACTION_GATT_CONNECTED = "com.a2bbikeshare.userapp.MisanorBLE.CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.a2bbikeshare.userapp.MisanorBLE.DISCONNECTED";
    public static final String ACTION_GATT_DISCOVERED_SERVICES = "com.a2bbikeshare.userapp.MisanorBLE.SERVICE_DISCOVER_SUCCESS";
    public static final String ACTION_GATT_DISCOVERED_SERVICES_FAILED = "com.a2bbikeshare.userapp.MisanorBLE.SERVICE_DISCOVER_FAILED";
    public static final String AES_WRITE_SUCCESS = "com.a2bbikeshare.userapp.MisanorBLE.AES_WRITE_SUCCESS";
    public static final String AES_WRITE_FAILED = "com.a2bbikeshare.userapp.MisanorBLE.AES_WRITE_FAILED";
    public static final String BTN_PRESSED = "com.a2bbikeshare.userapp.MisanorBLE.BTN_PRESSED";
    public static final String BTN_RELEASED = "com.a2bbikeshare.userapp.MisanorBLE.BTN_RELEASED";
    public static final String DESCRIPTOR_WROTE = "com.a2bbikeshare.userapp.MisanorBLE.DESCRIPTOR_WROTE";
    public static final String DESCRIPTOR_WROTE_FAILED = "com.a2bbikeshare.userapp.MisanorBLE.DESCRIPTOR_WROTE_FAILED";

    /**
     * Written to the button characteristic's configuration descriptor; 0x01 0x00 is the standard
     * client configuration value that turns notifications on.
     */
    private final byte[] BTNNotifyOn = {0x01, 0X00};
    private Context context;
    /**
     * The service and its AES and message-count characteristics are built from most/least
     * significant bit pairs, while voltage and button use the string form.
     */
    private static final UUID a2bService = new UUID(28183575400448L, -9223371485494954757L);
    private static final UUID aesWriteCharacteristic = new UUID(174830938755072L, -9223371485494954757L);
    private static final UUID messageCountCharacteristic = new UUID(174839528689664L, -9223371485494954757L);
    private static final UUID notifyDescriptor = new UUID(45088566677504L, -9223371485494954757L); // 0x2902
    private static final UUID voltageCharacteristic = UUID.fromString("00009f03-0000-1000-8000-00805f9b34fb");
    private static final UUID buttonCharacteristic = UUID.fromString("00009f01-0000-1000-8000-00805f9b34fb");

    /**
     * Current GATT client; null before connecting, after close(), or when connectGatt returned
     * null, and every read/write helper checks it before any lookup.
     */
    private BluetoothGatt mBluetoothGatt;
    private String authToken = "";
    /**
     * Stored by connectToBluetoothDevice and reused by the reconnect path in
     * onConnectionStateChange.
     */
    BluetoothDevice bluetoothDevice = null;
    /**
     * One callback instance serves the first connect and every reconnect.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothCallback(); // Default implementation
    /**
     * Attached to log entries and error reports; close() resets it to empty.
     */
    private String macAddress = "";

    /**
     * When true, a successful button read is also passed to mCallback as a lock state.
     */
    private boolean forPinState = false;
    /**
     * Must be non-null: CharacteristicRead logs through it before any other check.
     */
    LogService logService;
    private IBleControllerCallback mCallback;

    /**
     * Only stores dependencies; no Bluetooth work starts until connectToBluetoothDevice.
     */
    public MisanorBLE(Context context, boolean forPinState, IBleControllerCallback mCallback, LogService logSrv) {
        logService = logSrv;
        this.context = context;
        this.forPinState = forPinState;
        this.mCallback = mCallback;
    }

    /**
     * Upper-cases the address first, so "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" give the same
     * device; getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice getDeviceFromString(String mac) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getRemoteDevice(mac.toUpperCase());
    }

    /**
     * Puts the value under the extra "messageCount"; onCharacteristicRead uses it for the parsed
     * count, or 0 when parsing fails.
     */
    private void broadcastUpdate(final String action, int data) {
        final Intent intent = new Intent(action);
        intent.putExtra("messageCount", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The outcome arrives in onServicesDiscovered; without a GATT client this only logs, so no
     * broadcast follows.
     */
    public void discoverServices() {
        if (mBluetoothGatt == null)
            Log.d("Null", "NULL GATT");
        else
            mBluetoothGatt.discoverServices();
    }

    /**
     * Writes byte array to a generic write characteristic
     *
     * @param characteristicUUID the characteristic UUID
     * @param valueToWrite       the byte array object represents the command to write
     */
    GATT_ERRORS CharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] valueToWrite) {
        // Each lookup failure returns its own GATT_ERRORS value, before anything is logged or
        // written.
        if (mBluetoothGatt == null) {
            return GATT_ERRORS.mBluetoothGattNull;
        }

        // Retrieve the primary service
        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            return GATT_ERRORS.ServiceNull;
        }

        // Retrieve the characteristic to write
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(characteristicUUID);
        if (bluetoothGattCharacteristic == null) {
            return GATT_ERRORS.CharacteristicNull;
        }

        // Set the value and start the write
        bluetoothGattCharacteristic.setValue(valueToWrite);
        // None only means the write was handed to the GATT client; the device's result arrives in
        // onCharacteristicWrite.
        logService.log(LogEventType.bleWriteCharacteristic, null, macAddress, null, null);
        mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        return GATT_ERRORS.None;
    }

    /**
     * Generic read method to read characteristics from device
     *
     * @param characteristicUUID characteristic UUID
     */
    GATT_ERRORS CharacteristicRead(UUID serviceUUID, UUID characteristicUUID) {
        // Logged before the null checks, so an entry is written even when an error value is
        // returned.
        logService.log(LogEventType.bleReadCharacteristic, null, macAddress, null, null);
        if (mBluetoothGatt == null) {
            return GATT_ERRORS.mBluetoothGattNull;
        }

        // Retrieve our desired service
        BluetoothGattService bluetoothGattService = mBluetoothGatt
                .getService(serviceUUID);
        if (bluetoothGattService == null) {
            return GATT_ERRORS.ServiceNull;
        }

        // Retrieve our desired characteristic
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(characteristicUUID);
        if (bluetoothGattCharacteristic == null) {
            return GATT_ERRORS.CharacteristicNull;
        }

        // Start reading the characteristic; the result arrives in onCharacteristicRead
        mBluetoothGatt
                .readCharacteristic(bluetoothGattCharacteristic);
        // None means the read was requested; the value is delivered to onCharacteristicRead.
        return GATT_ERRORS.None;
    }

    /**
     * Enables notifications on a characteristic and writes byte array to its descriptor
     */
    GATT_ERRORS DescriptorWrite(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, byte[] valueToWrite) {
        if (mBluetoothGatt == null) {
            return GATT_ERRORS.mBluetoothGattNull;
        }

        // Retrieve the primary service
        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(serviceUUID);
        if (bluetoothGattService == null) {
            return GATT_ERRORS.ServiceNull;
        }

        // Retrieve the characteristic owning the descriptor
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(characteristicUUID);
        if (bluetoothGattCharacteristic == null) {
            return GATT_ERRORS.CharacteristicNull;
        }

        // Local notifications are switched on before the descriptor lookup, so they stay on even
        // when DescriptorNull is returned.
        mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
        final BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(descriptorUUID);
        if (null == descriptor) {
            return GATT_ERRORS.DescriptorNull;
        }

        descriptor.setValue(valueToWrite);
        // The result arrives in onDescriptorWrite as DESCRIPTOR_WROTE or DESCRIPTOR_WROTE_FAILED.
        mBluetoothGatt.writeDescriptor(descriptor);
        return GATT_ERRORS.None;
    }

    /**
     * Sets the AES unlock code prior to unlock the lock
     *
     * @param unlockCode unlock code as a HEX string
     */
    public boolean fireSolenoid(String unlockCode) {
        // A null code throws NullPointerException here.
        Log.d("MV", "CODE LENGTH: " + unlockCode.length());
        // 32 hex characters become the 16 bytes written; any other length, including 0, is
        // reported through sendErrorMessage and returns false without touching the GATT client.
        if (unlockCode.length() == 32) {
            // Write
            byte[] AESUnlockCode = hexStringToByteArray(unlockCode);
            Log.e("MV", "UNLOCKING2");
            // True only when the write was issued. The device's answer arrives as
            // AES_WRITE_SUCCESS or AES_WRITE_FAILED.
            GATT_ERRORS writeResult = CharacteristicWrite(a2bService, aesWriteCharacteristic, AESUnlockCode);
            Log.e("MV", "CHARACTERISTIC WROTE");
            return writeResult == GATT_ERRORS.None;
        } else {
            // A failing error report is caught so the caller still gets false.
            try {
                sendErrorMessage("Invalid unlock code: " + unlockCode, macAddress);
            } catch (Exception e) {
                Log.e("MV", "Failed to send error report.");
            }

            return false;
        }
    }

    /**
     * Converts the hex string to the byte array
     *
     * @param s hexstring
     * @return byte array
     */
    public static byte[] hexStringToByteArray(String s) {
        // Each pair of characters becomes one byte, high nibble first: "A1" gives (10 << 4) + 1 =
        // 161, which the byte cast stores as -95. An odd length makes the last pair read past the
        // end and throw StringIndexOutOfBoundsException.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The lookup result is not checked, so a missing service or descriptor sends no broadcast; on
     * success the answer comes through onDescriptorWrite and later changes through
     * onCharacteristicChanged.
     */
    public void setupBTNNotifications() {
        this.DescriptorWrite(a2bService, buttonCharacteristic, notifyDescriptor, BTNNotifyOn);
    }


    /**
     * First read of the chain; onServicesDiscovered calls it after a successful discovery.
     */
    public void readMessageCount() {
        this.CharacteristicRead(a2bService, messageCountCharacteristic);
    }

    /**
     * Second read of the chain, requested once the message count has parsed.
     */
    public void readBatteryVoltage() {
        this.CharacteristicRead(a2bService, voltageCharacteristic);
    }


    /**
     * Last read of the chain; its result is handled by the button branch of onCharacteristicRead.
     */
    public void readPinState() {
        this.CharacteristicRead(a2bService, buttonCharacteristic);
    }

    /**
     * Null until connectToBluetoothDevice has run.
     */
    public BluetoothDevice getDevice() {
        return this.bluetoothDevice;
    }

    /**
     * Connect to the bluetooth device and initiate communication between lock and phone
     *
     * @param device bluetooth device to connect
     */
    public void connectToBluetoothDevice(BluetoothDevice device) {
        Log.e("MV", "connectToBluetoothDevice called");

        // Device and address are stored before connecting so the log entry and any later reconnect
        // can use them.
        bluetoothDevice = device;
        macAddress = device.getAddress();
        logService.log(LogEventType.connectToDevice, null, macAddress, null, null);

        // autoConnect false starts a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport on dual-mode devices.
        mBluetoothGatt = device.connectGatt(context, false,
                mGattCallback, BluetoothDevice.TRANSPORT_LE);
        // A null client means no attempt was started, which listeners see as a disconnect.
        if (mBluetoothGatt == null) {
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    /**
     * Disconnect from lock after a delay of ten seconds
     */
    public void disconnect() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        final Handler handler = new Handler();
        // Each call schedules its own disconnect 10 * 1000 ms = 10 seconds later, and the field is
        // read only when the timer fires, so a close() in between leaves nothing to disconnect.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("MV", "DISCONNECT");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
            }
        }, (10 * 1000));
    }

    /**
     * Closes and nullifies the BTG gatt object
     */
    public void close() {
        // Afterwards every helper returns mBluetoothGattNull until connectToBluetoothDevice runs
        // again.
        macAddress = "";
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private void sendErrorMessage(String msg, String macAddr) {
    }

    /**
     * Default BLE gatt object callback
     */
    class BluetoothCallback extends BluetoothGattCallback {
        /**
         * Only the connected and disconnected states are acted on; other states are ignored.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // On these status codes, close and try to connect again
                if (status == 62 || status == 133) {
                    // Status 62 or 133 closes the stored client and starts a fresh connectGatt
                    // with the same callback instead of broadcasting a disconnect, and this
                    // happens each time one of those codes arrives.
                    mBluetoothGatt.close();
                    Log.d("62 or 133 ISSUE", "Attempt to reconnect");
                    logService.log(LogEventType.connectToDevice, null, macAddress, null, null);
                    mBluetoothGatt = bluetoothDevice.connectGatt(context, false,
                            mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    // Any other status ends the connection for listeners.
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Once gatt services are discovered at this callback we can proceed to read
            // message count from the lock
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("GATT SUCCESS", "GATT SUCCESS");
                // The count read is requested before the broadcast, so the chain has already
                // started when listeners hear of the discovery.
                readMessageCount();
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES);
            } else {
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES_FAILED);
            }
        }

        /**
         * Results are dispatched by characteristic UUID, and the count and voltage branches each
         * request the next read.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Reads are chained: message count, then voltage, then pin state
            logService.log(LogEventType.bleReadCharacteristic, null, macAddress, null, null);

            // Button, count and voltage are tested independently; only the count and voltage
            // branches continue the chain. A failed button read leaves no value to report.
            if (characteristic.getUuid().equals(buttonCharacteristic) && status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("CHARACTERISTIC READ ", " Button characteristic read");
                // A first byte of 1 means pressed; any other value, including 0, means released,
                // and an empty value throws ArrayIndexOutOfBoundsException.
                boolean btnPressed = (characteristic.getValue()[0] == 1);

                if (btnPressed) {
                    logService.log(LogEventType.buttonPressed, null, macAddress, null, null);
                    broadcastUpdate(BTN_PRESSED);
                } else {

                    logService.log(LogEventType.buttonReleased, null, macAddress, null, null);
                    broadcastUpdate(BTN_RELEASED);
                }

                // Update pin state for pin state lookup
                if (forPinState) {
                    Log.e("Pin state", " SENDING PIN STATE UPDATE " + btnPressed);
                    // Pressed maps to locked, released to unlocked.
                    mCallback.BleLockState(btnPressed ? BleLockState.locked : BleLockState.unlocked);
                }
            }

            // The status is not checked here; a value shorter than four bytes throws
            // BufferUnderflowException, which the catch below turns into a count of 0.
            if (characteristic.getUuid().equals(
                    messageCountCharacteristic)) {
                try {
                    ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    // Four little-endian bytes: 05 00 00 00 reads as 5.
                    int messageCount = bb.getInt();
                    Log.e("MESSAGE COUNT: ", "MESSAGE COUNT READ: " + Integer.toString(messageCount));
                    broadcastUpdate(
                            "com.a2bbikeshare.userapp.MisanorBLE.MESSAGE_COUNT_READ",
                            messageCount);
                    Map<String, String> params = new HashMap<>();
                    params.put("count", String.valueOf(messageCount));
                    logService.log(LogEventType.messageCountRead, params, macAddress, null, null);
                    // Requested only when the count parsed, so a failed count ends the chain.
                    readBatteryVoltage();
                } catch (Exception e) {
                    Log.e("MESSAGE COUNT: ", "FAILED TO READ MESSAGE COUNT");
                    // A failed count is broadcast as 0 and no further read is requested.
                    broadcastUpdate(
                            "com.a2bbikeshare.userapp.MisanorBLE.MESSAGE_COUNT_READ",
                            0);
                }
            } else if (characteristic.getUuid().equals(voltageCharacteristic)) {
                // As with the count, the status is not checked before parsing.
                Log.e("CHARACTERISTIC READ ", " Voltage read");
                try {
                    ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    // Two little-endian bytes: 10 0E read as 0x0E10 = 3600. The value goes only to
                    // the log, so a failed or short read is skipped.
                    short voltage = bb.getShort();
                    Map<String, String> params = new HashMap<>();
                    params.put("voltage", String.valueOf(voltage));
                    logService.log(LogEventType.reportVoltage, params, macAddress, null, null);
                } catch (Exception e) {
                    Log.e("CHARACTERISTIC READ ", "FAILED TO READ VOLTAGE");
                }
                // Requested whether or not the voltage parsed, so the button read follows every
                // voltage callback.
                readPinState();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Logged for every write callback, whatever the characteristic or status.
            Log.e("MV", "MV: AES failure code: " + status + "\n\n MAC: " + macAddress);

            // Only the AES characteristic is reported; other writes send no broadcast.
            if (characteristic.getUuid().equals(aesWriteCharacteristic)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(AES_WRITE_SUCCESS);
                } else {
                    try {
                        sendErrorMessage("AES failure code: " + status + "\n\n MAC: " + macAddress, macAddress);
                    } catch (Exception e) {
                        Log.e("Error Reporting.", "Failed to send error report.");
                    }
                    broadcastUpdate(AES_WRITE_FAILED);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor and characteristic written are not checked, so any descriptor write
            // is reported the same way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(DESCRIPTOR_WROTE);
            } else {
                broadcastUpdate(DESCRIPTOR_WROTE_FAILED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Button notifications broadcast press or release, but unlike the button read they are
            // neither logged nor passed to mCallback.
            if (characteristic.getUuid().equals(buttonCharacteristic)) {
                if (characteristic.getValue()[0] == 1) {
                    broadcastUpdate(BTN_PRESSED);
                } else {
                    broadcastUpdate(BTN_RELEASED);
                }
            }
        }
    }

    /**
     * Tells which lookup stopped a helper; None means the request reached the GATT client, not
     * that the device acted on it.
     */
    enum GATT_ERRORS {
        None,
        mBluetoothGattNull,
        ServiceNull,
        CharacteristicNull,
        DescriptorNull
    }


}

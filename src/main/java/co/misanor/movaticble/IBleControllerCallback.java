/*
 * Carries results back from a vendor handler, which receives it through
 * BleControllerBuilder.setCallback. It covers scan sightings and timeouts, connection changes,
 * lock state, data read from the lock, and rental outcomes and events.
 */
package co.misanor.movaticble;

import android.bluetooth.BluetoothDevice;

import java.math.BigInteger;
import java.util.Map;

/**
 * Receives what a vendor handler learns from the lock and from the hardware API.
 */
public interface IBleControllerCallback {

    void BleLogEvent(BleEventSeverity eventSeverity, String message);

    /**
     * A sighting can be reported in two forms: by address text or by the platform device object.
     */
    void BlePeripheralFound(String devMacAddress, int rssi);

    void BlePeripheralFound(BluetoothDevice bluetoothDevice, int rssi);

    void BleBatteryLevel(String devMacAddress, BigInteger batteryLevel);

    void BleRetrievedSerialNumber(String serialNumber);

    void BleRetrievedEncryptionKey(String encryptionKey);

    void BleConfigurationComplete();

    void BleScanTimeout();

    void BleConnect(BluetoothDevice devMacAddress);

    void BleDisconnect();

    void BleLockState(BleLockState state);

    /**
     * The app's implementation sends this map to JavaScript as an UpdateUnlockStateEvent, as
     * BLEScannerModuleTest checks.
     */
    void RentalUpdateUnlockStateEvent(Map<String, Object> args);

    void RentalSuccess(String macAddress, String message);

    void RentalFailure(String errorMessage, String vendor, String failureType);

    void RentalDeviceEvent(String eventName, Map<String, Object> args);

    void BleLockCommandWritten(boolean b);
}

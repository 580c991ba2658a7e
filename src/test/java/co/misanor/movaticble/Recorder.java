/*
 * Keeps each IBleControllerCallback call as a text line and builds controllers that report to it,
 * so tests can run a handler and then wait for or search those lines. await and runFor drive the
 * looper through AppHost.until. The callback methods only append and have no other effect.
 */
package co.misanor.movaticble;

import android.bluetooth.BluetoothDevice;

import BLEScanner.AppHost;

import hardware.HardwareApi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * A library caller's callback: it writes down every call a handler makes, one line each.
 */
public class Recorder implements IBleControllerCallback {

    /**
     * Synchronized because handlers call back from other threads while the test reads. Tests copy
     * the list with new ArrayList before streaming or counting, because iterating it takes no
     * lock.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** A controller for one lock, made as the app makes it, that reports to this recorder. */
    public BleController controller(String vendor, String vendorId, String mac, HardwareApi api) {
        // Uses a fixed phone number and token, and the hardware base URL points the controller at
        // the given HardwareApi.
        return new BleControllerBuilder()
                .setContext(RuntimeEnvironment.getApplication())
                .setCallback(this)
                .setHardwareBleHandler(vendor)
                .setMacAddress(mac)
                .setVendorId(vendorId)
                .setPhoneNumber("5550100")
                .setHardwareBaseUrl(api.hardwareBaseUrl())
                .setToken("user-token")
                .build();
    }

    /** Runs the main looper until that call has come, for at most the given seconds. */
    public boolean await(String call, int seconds) throws InterruptedException {
        return AppHost.until(() -> calls.contains(call), seconds);
    }

    /** Runs the main looper for the given seconds. */
    public void runFor(int seconds) throws InterruptedException {
        // A condition that is never true makes until run for the full time.
        AppHost.until(() -> false, seconds);
    }

    @Override
    public void BleLogEvent(BleEventSeverity eventSeverity, String message) {
        // eventSeverity prints in its string form, which is "error" in the tests' expected lines.
        calls.add("BleLogEvent " + eventSeverity + " " + message);
    }

    @Override
    public void BlePeripheralFound(String devMacAddress, int rssi) {
        calls.add("BlePeripheralFound " + devMacAddress);
    }

    @Override
    public void BlePeripheralFound(BluetoothDevice bluetoothDevice, int rssi) {
        calls.add("BlePeripheralFound " + bluetoothDevice.getAddress());
    }

    @Override
    public void BleBatteryLevel(String devMacAddress, BigInteger batteryLevel) {
        // The tests expect a unit word in the first argument, as in "BleBatteryLevel percent 85",
        // so the first argument is recorded exactly as given.
        calls.add("BleBatteryLevel " + devMacAddress + " " + batteryLevel);
    }

    @Override
    public void BleRetrievedSerialNumber(String serialNumber) {
        calls.add("BleRetrievedSerialNumber " + serialNumber);
    }

    @Override
    public void BleRetrievedEncryptionKey(String encryptionKey) {
        calls.add("BleRetrievedEncryptionKey " + encryptionKey);
    }

    @Override
    public void BleConfigurationComplete() {
        calls.add("BleConfigurationComplete");
    }

    @Override
    public void BleScanTimeout() {
        calls.add("BleScanTimeout");
    }

    @Override
    public void BleConnect(BluetoothDevice devMacAddress) {
        calls.add("BleConnect " + devMacAddress.getAddress());
    }

    @Override
    public void BleDisconnect() {
        calls.add("BleDisconnect");
    }

    @Override
    public void BleLockState(BleLockState state) {
        // Tests match state names such as "locked", "unlocked" and "locking" after this prefix.
        calls.add("BleLockState " + state);
    }

    @Override
    public void RentalUpdateUnlockStateEvent(Map<String, Object> args) {
        // Maps print through their toString, so lines with args depend on the map's entry order.
        calls.add("RentalUpdateUnlockStateEvent " + args);
    }

    @Override
    public void RentalSuccess(String macAddress, String message) {
        calls.add("RentalSuccess " + macAddress + " " + message);
    }

    @Override
    public void RentalFailure(String errorMessage, String vendor, String failureType) {
        calls.add("RentalFailure " + errorMessage + " " + vendor + " " + failureType);
    }

    @Override
    public void RentalDeviceEvent(String eventName, Map<String, Object> args) {
        calls.add("RentalDeviceEvent " + eventName + " " + args);
    }

    @Override
    public void BleLockCommandWritten(boolean b) {
        calls.add("BleLockCommandWritten " + b);
    }
}

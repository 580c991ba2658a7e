/*
 * Receives events from the BLE controller for one request and forwards the ones the React flow
 * uses to BLEScannerModule. These are sightings of the target MAC address, scan timeouts, lock
 * state, unlock-sequence updates, success and failure. Callbacks it does not use are left empty,
 * so those controller events are dropped.
 */
package BLEScanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import co.misanor.movaticble.BleEventSeverity;
import co.misanor.movaticble.BleLockState;
import co.misanor.movaticble.IBleControllerCallback;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.math.BigInteger;
import java.util.Map;

public class BleControllerCallback implements IBleControllerCallback {

  private BLEScannerModule bleScannerModule;
  private Context context;
  private String macAddress;

  public BleControllerCallback(BLEScannerModule bleScannerModule, Context context, String macAddress) {
    this.bleScannerModule = bleScannerModule;
    this.context = context;
    this.macAddress = macAddress;
  }

  @Override
  public void BleLogEvent(BleEventSeverity eventSeverity, String message) {
    // NOT USED FOR REACT
  }

  @Override
  public void BlePeripheralFound(String devMacAddress, int rssi) {
    // NOT USED FOR REACT
  }

  @Override
  public void BlePeripheralFound(BluetoothDevice bluetoothDevice, int rssi) {
    // Compares without case against the MAC address given at construction, and ignores every other
    // advertiser.
    if (bluetoothDevice.getAddress().equalsIgnoreCase(macAddress)) {
      bleScannerModule.foundLock();
    }
  }

  @Override
  public void BleBatteryLevel(String devMacAddress, BigInteger batteryLevel) {
    // NOT USED FOR REACT
  }

  @Override
  public void BleRetrievedSerialNumber(String serialNumber) {
    // NOT USED FOR REACT
  }

  @Override
  public void BleRetrievedEncryptionKey(String encryptionKey) {
    // NOT USED FOR REACT
  }

  @Override
  public void BleConfigurationComplete() {
    // NOT USED FOR REACT
  }

  @Override
  public void BleScanTimeout() {
    // Goes through the same path as the module's own 30 s timer, so it fails the request only if
    // the lock was not seen.
    bleScannerModule.scanningTimedOut();
  }

  @Override
  public void BleConnect(BluetoothDevice devMacAddress) {
    // NOT USED FOR REACT
  }

  @Override
  public void BleDisconnect() {
    // NOT USED FOR REACT
  }

  @Override
  public void BleLockState(BleLockState state) {
    // Only locked and locked_with_plugin_locked count as locked, and every other state reports
    // unlocked. For open or close, an unlocked report can end the session in sendLockUpdateEvent.
    // connected and gotLockState are always true here.
    boolean stateBool = state == BleLockState.locked ||
            state == BleLockState.locked_with_plugin_locked;
    bleScannerModule.sendLockUpdateEvent(state.toString(), true, stateBool, true);
  }

  @Override
  public void RentalUpdateUnlockStateEvent(Map<String, Object> args) {
    // Converts the controller's map into a bridge map so it can be emitted unchanged as
    // UpdateUnlockStateEvent.
    WritableMap unlockStateParams = Arguments.makeNativeMap(args);
    bleScannerModule.updateUnlockSequence(unlockStateParams);
  }

  @Override
  public void RentalSuccess(String macAddress, String message) {
    bleScannerModule.success(macAddress, message);
  }

  @Override
  public void RentalFailure(String errorMessage, String vendor, String failureType) {
    // Every rental failure reaches JavaScript tagged as a communication error.
    bleScannerModule.failure(errorMessage, vendor, BLEScannerModule.ERROR_REPORT_CONNECTION_FAILURE);
  }

  @Override
  public void RentalDeviceEvent(String eventName, Map<String, Object> args) {
    // NOT USED FOR REACT
  }

  @Override
  public void BleLockCommandWritten(boolean b) {
    // NOT USED FOR REACT
  }
}

/*
 * Bridges a JavaScript lock flow to a BLE controller. duringRentalUnlock or checkIfLocked tears
 * down any earlier controller, builds a new one with a BleControllerCallback for the target MAC
 * address, issues a command and starts timeout timers. The callback reports sightings, lock state
 * and results back through foundLock, sendLockUpdateEvent, success and failure. These emit device
 * events to JavaScript and call tearDown. The fields vendor, macAddress, deviceSeen and
 * forPinStateCheck hold request state that those later callbacks read, so only one request is
 * tracked at a time.
 */
package BLEScanner;

import Cloud.MisanorRestClient;

import Utilities.UnlockLogger;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import co.misanor.movaticble.BleController;
import co.misanor.movaticble.BleControllerBuilder;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class BLEScannerModule extends ReactContextBaseJavaModule {
  public ReactApplicationContext reactContext;
  public String TAG = "BLEScannerModule";
  public String vendor = "";
  public BLEScannerModule bleScannerModule;
  public BleController bleController;
  public BleControllerCallback bleControllerCallback;
  public String userToken;
  public UnlockLogger unlockLogger;
  private String inRentalUnlockId;
  private String macAddress;
  /**
   * Set by foundLock when the target MAC address is seen. scanningTimedOut reports a failure only
   * while this is still false, and failure passes it to JavaScript.
   */
  private boolean deviceSeen = false;
  private Handler scanningHandler;
  private Handler unlockingHandler;
  /**
   * True for a pin-state check started by checkIfLocked and false for duringRentalUnlock.
   * sendLockUpdateEvent uses it to choose between LockPinEvent and the open/close handling.
   */
  private boolean forPinStateCheck = false;
  public static final String ERROR_REPORT_CONNECTION_FAILURE = "ble_communication_error";
  public static final String ERROR_REPORT_NOT_BROADCASTING = "ble_not_observed";

  /**
   * Posted on scanningHandler, it runs scanningTimedOut 30 s after a request unless foundLock or
   * tearDown removes it first.
   */
  private Runnable scanningRunnable = new Runnable() {
    @Override
    public void run() {
      scanningTimedOut();
    }
  };

  /**
   * Posted on unlockingHandler for the overall unlock deadline; foundLock restarts it and tearDown
   * removes it.
   */
  private Runnable unlockingRunnable = new Runnable() {
    @Override
    public void run() {
      unlockingTimedOut();
    }
  };


  public BLEScannerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.d(TAG, "start scanners");
    this.reactContext = reactContext;
    bleScannerModule = this;
  }

  @Override
  public boolean canOverrideExistingModule() {
    return true;
  }

  @Override
  public String getName() {
    return "BLEScanner";
  }


  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    return constants;
  }

  @ReactMethod
  public void duringRentalUnlock(String unlockCode,
                                 String macPre,
                                 String vendorIdPre,
                                 int resId,
                                 String vendorPre,
                                 String token,
                                 String phoneNumber,
                                 String user_token,
                                 String unlock_id,
                                 Boolean isAndroid,
                                 String timestamp,
                                 String action) {
    Log.d(TAG, "DURING RENTAL UNLOCK: Vendor: " + vendorPre + " Mac Address: " + macPre);
    // An earlier request's controller and timers end here, so they cannot act on this one.
    if (bleController != null) {
      tearDown();
    }
    vendor = vendorPre;
    forPinStateCheck = false;
    deviceSeen = false;
    macAddress = macPre;
    inRentalUnlockId = unlock_id;
    // The hardware base URL is derived from the REST client's URL. Any "apidev2" becomes "apidev"
    // and the "/user/v5/" path is removed, so a URL ending in "/user/v5/" keeps only the part
    // before that path.
    String base = MisanorRestClient.getAbsoluteUrl(reactContext, "");
    String baseUrl = base.replace("apidev2", "apidev");
    baseUrl = baseUrl.replace("/user/v5/", "");
    // The new callback and controller replace the earlier pair, torn down above.
    bleControllerCallback = new BleControllerCallback(this, reactContext, macPre);
    bleController = new BleControllerBuilder()
                    .setContext(reactContext)
                    .setCallback(bleControllerCallback)
                    .setHardwareBleHandler(vendorPre)
                    .setUnlockCode(unlockCode)
                    .setMacAddress(macPre)
                    .setVendorId(vendorIdPre)
                    .setInRentalUnlockId(unlock_id)
                    .setPhoneNumber(phoneNumber)
                    .setHardwareBaseUrl(baseUrl)
                    .setToken(user_token)
                    .build();

    // Any action other than "close" or "open", compared without case, only reads the lock state.
    if (action.equalsIgnoreCase("close")) {
      bleController.closeLock();
    } else if (action.equalsIgnoreCase("open")) {
      bleController.openLock();
    } else {
      bleController.checkIfLocked();
    }

    // new Handler() binds to the calling thread's Looper, so both timeouts run on the thread that
    // issued this call. The scan deadline is 30 s and the overall deadline 45 s. If the lock is
    // seen at 10 s, foundLock moves the overall deadline to 40 s.
    scanningHandler = new Handler();
    scanningHandler.postDelayed(scanningRunnable, 30000 /* ms */);

    unlockingHandler = new Handler();
    unlockingHandler.postDelayed(unlockingRunnable, 45000 /* ms */);
  }

    @ReactMethod
    public void checkIfLocked(String macAddress, String lockVendor, String vendorId, String phoneNumber, String userToken) {
        // Unlike duringRentalUnlock, this starts only the 30 s scan timer, so a pin check has no
        // unlocking deadline.
        if (bleController != null) {
            tearDown();
        }
        deviceSeen = false;
        this.macAddress = macAddress;

        // Makes sendLockUpdateEvent send the state as a LockPinEvent and end the session for the
        // vendors it lists.
        forPinStateCheck = true;
        vendor = lockVendor;

        scanningHandler = new Handler();
        scanningHandler.postDelayed(scanningRunnable, 30000 /* ms */);

        Log.d(TAG, "Check lock pin MacAddress: " + macAddress + " Vendor: " + vendor);

        String base = MisanorRestClient.getAbsoluteUrl(reactContext, "");
        String baseUrl = base.replace("apidev2", "apidev");
        baseUrl = baseUrl.replace("/user/v5/", "");

        bleControllerCallback = new BleControllerCallback(this, reactContext, macAddress);
        bleController = new BleControllerBuilder()
                .setContext(reactContext)
                .setCallback(bleControllerCallback)
                .setMacAddress(macAddress)
                .setHardwareBleHandler(vendor)
                .setVendorId(vendorId)
                .setPhoneNumber(phoneNumber)
                .setHardwareBaseUrl(baseUrl)
                .setToken(userToken)
                .build();

        bleController.checkIfLocked();
    }

  /**
   * Stops the controller's BLE activity and cancels both pending timeouts, so no late timeout
   * emits a failure for a finished request. Expects bleController to be set.
   */
  public void tearDown() {
    Log.d(TAG, "TEAR DOWN");
    bleController.tearDownBle();
    if (scanningHandler != null) {
      scanningHandler.removeCallbacks(scanningRunnable);
    }

    if (unlockingHandler != null) {
      unlockingHandler.removeCallbacks(unlockingRunnable);
    }
  }

  /**
   * Called by the callback when the target MAC address is seen. It cancels the scan timeout and,
   * when unlockingHandler exists, restarts the unlocking deadline at 30 s from the sighting.
   */
  public void foundLock() {
    Log.d(TAG, "FOUND LOCK");
    deviceSeen = true;
    if (scanningHandler != null) {
      scanningHandler.removeCallbacks(scanningRunnable);
    }
    if (unlockingHandler != null) {
      unlockingHandler.removeCallbacks(unlockingRunnable);
      unlockingHandler.postDelayed(unlockingRunnable, 30000 /* ms */);
    }
  }

  /**
   * Reached both from the 30 s timer and from the controller's own scan timeout. Once the lock has
   * been seen it only logs.
   */
  public void scanningTimedOut() {
        Log.d(TAG, "SCANNING TIMED OUT");
        if (!deviceSeen) {
            failure("Timed out scanning for device. Lock may not be broadcasting.", vendor, ERROR_REPORT_NOT_BROADCASTING);
        }
  }

  /**
   * Fires whether or not the device was seen, and tags the report as a communication error rather
   * than as not broadcasting.
   */
  public void unlockingTimedOut() {
    Log.d(TAG, "UNLOCK TIMED OUT");
    failure("Timed out scanning for device. Lock may not be broadcasting.", vendor, ERROR_REPORT_CONNECTION_FAILURE);
  }

  /**
   * Emits CheckoutErrorEvent with the current request's MAC address, unlock id and deviceSeen
   * flag, then tears down. observedDevices is added, and a failed report is sent, only when an
   * unlockLogger is set. The vendor parameter is not read here.
   */
  public void failure(String message, String vendor, String failureType) {
    Log.d(TAG, "FAILURE: " + message);
    WritableMap map = Arguments.createMap();
    map.putString("message", message);
    map.putString("failureType", failureType);
    map.putString("macAddress", macAddress);
    map.putString("inRentalUnlockId", inRentalUnlockId);
    map.putBoolean("deviceSeen", deviceSeen);
    if (unlockLogger != null) {
      unlockLogger.sendReport(false, message);
      map.putString("observedDevices", unlockLogger.getObservedDeviceArrayString());
    }
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("CheckoutErrorEvent", map);
    tearDown();
  }

  /**
   * Sends a success report when a logger is set and ends the session. No event reaches JavaScript
   * from here.
   */
  public void success(String message, String pin) {
    Log.d(TAG, "SUCCESS: " + message);
    if (unlockLogger != null) {
      unlockLogger.sendReport(true, message);
    }
    tearDown();
  }

  /**
   * Adds the current MAC address to params before emitting, so params must not be null.
   */
  public void sendLockPinStateEvent(@Nullable WritableMap params) {
    Log.d(TAG, "Sending unlock error.");
    params.putString("macAddress", macAddress);
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LockPinEvent", params);
  }

  public void updateUnlockSequence(@Nullable WritableMap params) {
    Log.d(TAG, "updating unlock sequence");
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("UpdateUnlockStateEvent", params);
  }

  @ReactMethod
  public void getGcmId() {
    Log.d(TAG, "UPDATE GCM TOKEN");
    String token = getTokenFromPrefs();
    WritableMap params = Arguments.createMap();
    params.putString("token", token);
    sendDeviceTokenEvent(params);
  }

  /**
   * openLock, closeLock and disconnect act on the controller built by the last duringRentalUnlock
   * or checkIfLocked call, and they need one to exist.
   */
  @ReactMethod
  public void openLock() {
    bleController.openLock();
  }

  @ReactMethod
  public void closeLock() {
      bleController.closeLock();
  }

  @ReactMethod
  public void disconnect() {
    Log.d(TAG, "React called disconnect.");
    bleController.BleDisconnect();
    tearDown();
  }

  /**
   * Returns null when no "registration_id" is stored; getGcmId then emits a null token.
   */
  private String getTokenFromPrefs() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
    String registrationId = prefs.getString("registration_id", null);
    return registrationId;
  }

  public void sendDeviceTokenEvent(@Nullable WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("DeviceTokenEvent", params);
  }

  /**
   * connected, locked and gotLockState come from the callback, and pinInserted always equals
   * locked.
   */
  public void sendLockUpdateEvent(String state, boolean connected, boolean locked, boolean gotLockState) {
    Log.d(TAG, "Send lock update" + Boolean.toString(locked) + vendor + forPinStateCheck);

    WritableMap params = Arguments.createMap();
    params.putString("message", state);
    params.putBoolean("connected", connected);
    params.putBoolean("locked", locked);
    params.putBoolean("pinInserted", locked);
    params.putBoolean("gotLockState", gotLockState);
    // For a pin check on the three listed vendors, the state goes only to LockPinEvent and the
    // session ends. LockStateUpdateEvent is not sent in that case.
    if (vendor.equalsIgnoreCase("misanor") || vendor.equalsIgnoreCase("noke") || vendor.equalsIgnoreCase("b80")) {
        if (forPinStateCheck)
        {
            sendLockPinStateEvent(params.copy());
            tearDown();
            return;
        }
    }
    //Only for when doing open or close.
    if (!forPinStateCheck && (vendor.equalsIgnoreCase("misanor") || vendor.equalsIgnoreCase("noke") || vendor.equalsIgnoreCase("b80") || vendor.equalsIgnoreCase("desi"))) {
      // An unlocked reading after open or close moves the UI to the ride state and ends the
      // session. Execution still continues to the LockStateUpdateEvent below.
      if (!locked) {
        WritableMap checkoutUIStateParams = Arguments.createMap();
        checkoutUIStateParams.putString("checkoutUIState", "UI_STATE_UNLOCK_SEQUENCE_HAVE_GOOD_RIDE");
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("UpdateUnlockStateEvent", checkoutUIStateParams.copy());
        tearDown();
      }
    }
    // Each emit gets a copy, so params itself is never handed to the bridge and stays usable for
    // later emits.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LockStateUpdateEvent", params.copy());
  }
 }

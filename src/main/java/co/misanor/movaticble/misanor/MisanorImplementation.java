/*
 * Stores the lock MAC, the credentials and the unlock code set by the caller, and runs a filtered
 * BLE scan that stops as soon as the matching lock is seen. unlockLock and checkIfUnlocked reset
 * the two mode flags and start the scan; processScanResult then stops it and builds a
 * MisanorCheckout, which takes over the connection. setToken, setPhoneNumber and
 * setHardwareBaseUrl each replace logService with one built from the values already stored, so the
 * last of them called decides what the logger holds. mMisanorCheckout keeps only the newest
 * checkout.
 */
package co.misanor.movaticble.misanor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import co.misanor.movaticble.BleHandlerInterface;
import co.misanor.movaticble.IBleControllerCallback;
import co.misanor.movaticble.services.LogEventType;
import co.misanor.movaticble.services.LogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for the lock whose MAC was set and hands it to a new MisanorCheckout. The MAC and
 * logService must be set before scanning, because processScanResult and scanLeDevice dereference
 * both.
 */
public class MisanorImplementation implements BleHandlerInterface {



    private static final String TAG = "MisanorScanner";

    private Context mApplicationContext;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private Handler mHandler;
    private static final long SCAN_PERIOD = 30000;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    private String mMacAddress;
    private String mPhoneNumber;
    private String mToken;
    private String mInRentalUnlockId;
    private String mUnlockCode;
    private String mHardwareBaseUrl = "";

    /**
     * inCheckout blocks a second checkout from the same scan, and inPinStateCheck decides whether
     * a match starts an unlock or a pin-state check; unlockLock and checkIfUnlocked reset both.
     */
    private boolean inCheckout = false;
    private boolean inPinStateCheck = false;

    private IBleControllerCallback mCallback;
    private MisanorCheckout mMisanorCheckout;
    LogService logService;



    public MisanorImplementation(Context applicationContext, IBleControllerCallback callback) {

        this.mApplicationContext = applicationContext;
        this.mCallback = callback;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        // A Handler with no arguments binds to the calling thread's Looper, so the constructor
        // must run on a thread that has one; the delayed scan stop runs on that thread.
        mHandler = new Handler();

        // Only advertisements carrying this service UUID are reported to mScanCallback.
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(
                new ParcelUuid(UUID.fromString("000019A2-0000-1000-8000-00805f9b34fb"))).build();

        // Low latency and aggressive matching put finding the lock quickly ahead of power use.
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        filters = new ArrayList<>();
        filters.add(scanFilter);
    }

    private void start() {
        scanLeDevice(true);
    }

    private void stop() {
        scanLeDevice(false);
    }


    private void scanLeDevice(final boolean enable) {
        if (enable) {

            // A scan stops on its own after SCAN_PERIOD (30 s), even if the lock is never seen. An
            // earlier scan's pending stop is cancelled, so it cannot end this one early.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLEScanner.stopScan(mScanCallback);
                }
            }, SCAN_PERIOD);

            logService.log(LogEventType.startScan, null, mMacAddress, null, null);

            mLEScanner.startScan(this.filters, this.settings, mScanCallback);

        } else {
            mLEScanner.stopScan(mScanCallback);
        }
    }

    public static final String STOP_SCANNING = "com.misanor.userapp.blescanner.STOP_SCANNING";

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {

                boolean shouldStop = processScanResult(result);
                // Once a checkout has been created, the rest of the batch is skipped.
                if(shouldStop) {
                    break;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Scan failures are only logged: no checkout starts and the callback is not told.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }

    };


    private boolean processScanResult(ScanResult result) {
        final BluetoothDevice device = result.getDevice();

        // Every result is passed to the callback and logged with its RSSI before the MAC check,
        // including other locks that advertise the same service.
        this.mCallback.BlePeripheralFound(device, result.getRssi());
        final String deviceMac = device.getAddress();

        final Map<String, String> dataMap = new HashMap<>();
        dataMap.put("RSSI", String.valueOf(result.getRssi()));

        logService.log(LogEventType.deviceDiscovered, dataMap, result.getDevice().getAddress(), result.getDevice().getName(), null);

        // The MAC comparison ignores case. inCheckout lets only the first sighting start a
        // checkout, for an unlock or a pin-state check; results arriving while the scan winds down
        // are ignored.
        if(this.mMacAddress.equalsIgnoreCase(deviceMac) && !this.inCheckout && !this.inPinStateCheck) {
            this.inCheckout = true;
            Log.d(TAG,"CHECKOUT HERE");
            this.stop();
            // The checkout registers its own receiver and connects at once; from this point the
            // scanner takes no further part.
            this.mMisanorCheckout =
                    new MisanorCheckout(deviceMac, mUnlockCode, this.mCallback, this.mApplicationContext, this.mPhoneNumber, this.mToken, this.mInRentalUnlockId, false, this.logService, this.mHardwareBaseUrl);

            return true;
        } else if(this.mMacAddress.equalsIgnoreCase(deviceMac) && !this.inCheckout && this.inPinStateCheck) {
            Log.d(TAG,"FOUND LOCK FOR PIN STATE CHECK");
            this.inCheckout = true;
            this.stop();
            this.mMisanorCheckout =
                    new MisanorCheckout(deviceMac, mUnlockCode, this.mCallback, this.mApplicationContext, this.mPhoneNumber, this.mToken, this.mInRentalUnlockId, true, this.logService, this.mHardwareBaseUrl);

            return true;
        }

        return false;

    }

    // --------------- BLE INTERFACE METHODS -------------------


    @Override
    public void installLock() {}

    @Override
    public void setBleMessage(String ble) {

    }

    public void beginScan() {
        Log.d(TAG, "*** Begin Scan");
        scanLeDevice(true);
    }

    public void stopScan() {
        Log.d(TAG, "*** Stop Scan");
        scanLeDevice(false);
        // Flushes queued log events, including the ones logged for each scan result.
        logService.processQueue();
    }

    public void disconnectPeripheral() {
        Log.d(TAG, "*** Disconnect Peripheral");
    }

    public void tearDownBle() {
        Log.e(TAG, "Calling tear down here");
        // Only stops the scan; a running MisanorCheckout ends through its own tearDown.
        this.stop();
        logService.processQueue();
    }

    public void lockLock() {
        Log.d(TAG, "*** Lock Lock");
        // Only logs the request; nothing is sent to the lock.
        logService.log(LogEventType.startCloseLock, null, this.mMacAddress, null, null);
    }

    public void unlockLock() {
        Log.d(TAG, "*** Unlock Lock");
        logService.log(LogEventType.startOpenLock, null, this.mMacAddress, null, null);
        // Clearing both flags makes the next match start an unlock checkout.
        this.inCheckout = false;
        this.inPinStateCheck = false;
        start();
    }

    public void checkIfUnlocked() {
        Log.d(TAG, "*** Check if Unlocked");
        // Set before the scan starts, so the first match is handled as a pin-state check.
        this.inPinStateCheck = true;
        this.inCheckout = false;
        logService.log(LogEventType.queryLockStatus, null, this.mMacAddress, null, null);
        start();
    }

    public void setMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }

    public void setInRentalUnlockId(String inRentalUnlockId) {
        this.mInRentalUnlockId = inRentalUnlockId;
    }

    @Override
    public void setEkey(String ekey) {

    }

    public void setToken(String token) {
        // The logger gets the stored phone number and base URL; if setPhoneNumber is called later,
        // its logger picks up this token from mToken.
        this.logService = new LogService(this.mApplicationContext, this.mHardwareBaseUrl, "Misanor", this.mPhoneNumber, token);

        this.mToken = token;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Uses the stored token, so a token set earlier carries over to the new logger.
        this.logService = new LogService(this.mApplicationContext, this.mHardwareBaseUrl, "Misanor", phoneNumber, this.mToken);

        this.mPhoneNumber = phoneNumber;
    }

    public void setHardwareBaseUrl(String hardwareBaseUrl) {
        // The new URL goes to the logger and to mHardwareBaseUrl, which each new MisanorCheckout
        // receives as the base of its unlock request.
        this.logService = new LogService(this.mApplicationContext, hardwareBaseUrl, "Misanor", this.mPhoneNumber, this.mToken);

        this.mHardwareBaseUrl = hardwareBaseUrl;
    }

    public void setUnlockCode(String unlockCode) {
        // Passed to each new MisanorCheckout as its unlockCode argument.
        this.mUnlockCode = unlockCode;
    }

    @Override
    public void setVendorId(String vendorId) {

    }

}

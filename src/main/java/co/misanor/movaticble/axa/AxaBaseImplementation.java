/*
 * Drives one Bluetooth LE lock from Android: it fetches keys over HTTP, scans for a lock whose
 * advertised name contains the vendor id, connects over GATT, then writes keys and commands or
 * reads the lock state. Control moves through chained callbacks: a matching scan result opens a
 * GATT connection, connection starts service discovery, discovery enables state notifications, and
 * the descriptor write callback starts writing queued eKey segments or the current command. Each
 * write callback starts the next queued segment or command, so only one write is in flight at a
 * time. mCurrentCommand and mSecondaryCommand form a two-step plan in which a state read comes
 * before a lock or unlock write. Decoded state goes to the IBleControllerCallback and to
 * logService, which must be built by one of the phone, URL or token setters before any method that
 * logs runs.
 */
package co.misanor.movaticble.axa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import co.misanor.movaticble.BleEventSeverity;
import co.misanor.movaticble.BleHandlerInterface;
import co.misanor.movaticble.BleLockState;
import co.misanor.movaticble.IBleControllerCallback;
import co.misanor.movaticble.services.LogEventType;
import co.misanor.movaticble.services.LogService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements BleHandlerInterface for one lock at a time. The protected UUID fields are never
 * assigned in this class, yet beginScan and configureCharacteristics read them.
 */
class AxaBaseImplementation implements BleHandlerInterface {

    private final String TAG = "AxaBleImplementation";

    // Android OS Specific References
    private Context mApplicationContext = null;
    /**
     * Kept so stopScan can stop the same scan with the same callback object that beginScan
     * registered.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    private IBleControllerCallback mCallback;

    private BluetoothManager mBluetoothManager;
    /**
     * Open GATT connection, or null when none is open; disconnectPeripheral closes it and sets it
     * back to null.
     */
    private BluetoothGatt mBluetoothGatt;

    // Bluetooth Connection variables
    protected UUID mServiceUUID;
    /**
     * Added as the third scan filter next to the two fixed service UUIDs.
     */
    protected UUID mAdvertisedServiceUUID;
    /**
     * Characteristic that is both read and subscribed to; its first byte carries the plugin and
     * lock state.
     */
    protected UUID mStateCharacteristicUUID;
    /**
     * Descriptor on the state characteristic that is written to turn notifications on, which in
     * turn starts the command flow in onDescriptorWrite.
     */
    protected UUID mStateDescriptorUUID;
    /**
     * Characteristic that receives the eKey segments and the lock or unlock bytes.
     */
    protected UUID mControlCharacteristicUUID;

    /**
     * Non-null from the moment a matching scan result is accepted, so later scan results are
     * ignored until disconnectPeripheral clears it.
     */
    private BluetoothDevice mConnectedPeripheral;
    private BluetoothGattCharacteristic mStateCharacteristic;
    private BluetoothGattCharacteristic mControlCharacteristic;

    private String mInRentalUnlockId = "";
    /**
     * Used, together with mToken, as the basic-auth credentials of the key request and passed to
     * LogService.
     */
    private String mPhoneNumber = "";
    private String mToken = "";
    /**
     * Prefix for the key endpoint path and for LogService.
     */
    private String mHardwareBaseUrl = "";
    /**
     * Compared case-insensitively with advertised device names and sent as vendor_id in the key
     * request.
     */
    private String mVendorId;
    /**
     * Hex string written to the control characteristic for both lock and unlock when it is not
     * empty.
     */
    private String mUnlockCode;
    /**
     * Stays null until setPhoneNumber, setHardwareBaseUrl or setToken runs, and nearly every
     * method calls it.
     */
    LogService logService;

    /**
     * What sendCommand does next; the callbacks advance it after each GATT operation.
     */
    private Command mCurrentCommand = Command.none;
    /**
     * Command that replaces checkLockStateForOperation once the state read has been issued.
     */
    private Command mSecondaryCommand = Command.none;

    /**
     * Byte segments written one per GATT write callback, all before the command itself.
     */
    private LinkedList<byte[]> mEkeyQueue = new LinkedList<>();

    /**
     * checkLockStateForOperation means read the state first and then move on to mSecondaryCommand;
     * checkLockState only reads and reports.
     */
    enum Command {
        checkLockState,
        checkLockStateForOperation,
        lock,
        unlock,
        none
    }

    /**
     * Does not create logService, so one of the credential setters has to run before any method
     * that logs.
     */
    public AxaBaseImplementation(Context context, IBleControllerCallback callback) {
        mApplicationContext = context;
        mCallback = callback;

        initializeCentral();
    }

    /**
     * Only reports a missing adapter and carries on; the checks in beginScan are what actually
     * stop a scan.
     */
    private void initializeCentral() {
        Log("Initialize Central");

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Log("Bluetooth not enabled");
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth not enabled.");
        }
    }

    @Override
    public void installLock() {

    }

    /**
     * Each of the manager, adapter and scanner lookups reports an error and returns before any
     * scan starts if it fails.
     */
    @Override
    public void beginScan() {
        Log("############# Begin Scan  ############");

        mBluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth Manager service unavailable.");
            return;
        }

        BluetoothAdapter mBluetoothAdapter;
        if ((mBluetoothAdapter = mBluetoothManager.getAdapter()) == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth adapter unavailable.");
            return;
        }

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth scanner unavailable.");
            return;
        }

        /*
        Filter the scan callback to trigger only when a lock matching these filters is detected.
        */
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b")))
                .build();

        // Android delivers a result that matches any one of the listed filters, so a device
        // advertising either fixed service UUID or the configured one is reported.
        ScanFilter scanFilter2 = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(UUID.fromString("00008000-e513-11e5-9260-0002a5d5c51b")))
                .build();

        ScanFilter deviceScanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(mAdvertisedServiceUUID))
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);
        filters.add(scanFilter2);
        filters.add(deviceScanFilter);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        Log("******* STARTING SCAN  *********");
        logService.log(LogEventType.startScan, null, null, mVendorId, null);
        // The same mLeScanCallback instance has to be passed to stopScan later for the scan to
        // stop.
        mBluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
    }

    @Override
    public void setBleMessage(String message) {

    }

    /**
     * Does nothing, including logging, if no scanner was ever obtained.
     */
    @Override
    public void stopScan() {
        Log("############# Stop Scan #############");

        if (mBluetoothLeScanner != null) {
            logService.log(LogEventType.stopScan, null, null, mVendorId, null);
            mBluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }


    /**
     * Clearing mConnectedPeripheral as well as the GATT handle lets the next scan result start a
     * new connection.
     */
    @Override
    public void disconnectPeripheral() {
        Log("############# Disconnect Peripheral #############");

      if (mBluetoothGatt != null) {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectedPeripheral = null;
      }
    }

    /**
     * Closes the connection before stopping the scan, then asks logService to process its queued
     * events.
     */
    @Override
    public void tearDownBle() {
        Log("############# Teardown BLE #############");
        logService.log(LogEventType.bleTeardown, null, null, mVendorId, null);

        disconnectPeripheral();
        stopScan();
        logService.processQueue();
    }

    @Override
    public void setVendorId(String vendorId) {
        mVendorId = vendorId;
    }

    @Override
    public void setMacAddress(String macAddress) {
        // Not applicable for AXA
    }

    /**
     * Plans a state read followed by an unlock, so onCharacteristicRead can skip the write if the
     * lock is already unlocked.
     */
    @Override
    public void unlockLock(){
        Log("*** Unlock Lock");
        logService.log(LogEventType.startOpenLock, null, null, mVendorId, null);
        mCurrentCommand = Command.checkLockStateForOperation;
        mSecondaryCommand = Command.unlock;

        cycleLock();
    }

    @Override
    public void lockLock(){
        Log("*** Lock Lock");
        logService.log(LogEventType.startCloseLock, null, null, mVendorId, null);
        mCurrentCommand = Command.checkLockStateForOperation;
        mSecondaryCommand = Command.lock;

        cycleLock();
    }

    /**
     * The order matters: tearing down ends any previous connection and scan, clearing the queue
     * drops leftover segments, and the eKey is queued before scanning so the segments are waiting
     * when onDescriptorWrite runs. fetchKeysFromApi uses a blocking HTTP call. If no passkey comes
     * back, for example after a failed fetch, no scan starts and an error event is sent instead.
     */
    private void cycleLock(){
        tearDownBle();
        mEkeyQueue.clear();
        AxaKeys keys = fetchKeysFromApi();
        if (keys.eKey != null) { setEkey(keys.eKey); }
        if (keys.passkey != null) { setUnlockCode(keys.passkey); beginScan(); }
        else { mCallback.BleLogEvent(BleEventSeverity.error, "Error fetching unlock keys"); }
    }

    /**
     * Unlike lockLock and unlockLock, this fetches no keys and tears nothing down; a single state
     * read is made once the connection is ready.
     */
    @Override
    public void checkIfUnlocked() {
        Log("Check if Unlocked");
        logService.log(LogEventType.queryLockStatus, null, null, mVendorId, null);
        mCurrentCommand = Command.checkLockState;
        mSecondaryCommand = null;

        beginScan();
    }

    @Override
    public void setInRentalUnlockId(String inRentalUnlockId) {
        mInRentalUnlockId = inRentalUnlockId;
    }

    @Override
    public void setUnlockCode(String unlockCode) {
        mUnlockCode = unlockCode;
    }

    /**
     * A dash splits the key into separate segments, each written in its own GATT write. For
     * example, "0A1B-2C" queues [0x0A, 0x1B] and then [0x2C]. Segments are appended to anything
     * already queued.
     */
    @Override
    public void setEkey(String ekey) {
        if (ekey == null || ekey.length() == 0) {
            return;
        }

        if (ekey.contains("-")) {
            // Need to process the eKey in discreet segments
            String[] components = ekey.split("-");
            for (int i = 0; i < components.length; ++i) {
                queueEkeySegment(hexStringToByteArray(components[i]));
            }

        } else {
            queueEkeySegment(hexStringToByteArray(ekey));
        }
    }

    /**
     * Each of the three setters rebuilds logService from the other two stored values and its own
     * argument, so once all three have run, in any order, the latest LogService holds all three
     * current values.
     */
    @Override
    public void setPhoneNumber(String phoneNumber) {
        logService = new LogService(mApplicationContext, mHardwareBaseUrl, "AXA", phoneNumber, mToken);
        mPhoneNumber = phoneNumber;
    }

    @Override
    public void setHardwareBaseUrl(String hardwareBaseUrl) {
        logService = new LogService(mApplicationContext, hardwareBaseUrl, "AXA", mPhoneNumber, mToken);
        mHardwareBaseUrl = hardwareBaseUrl;
    }

    @Override
    public void setToken(String token) {
        logService = new LogService(mApplicationContext, mHardwareBaseUrl, "AXA", mPhoneNumber, token);
        mToken = token;
    }

    private void queueEkeySegment(byte[] segment) {

        // An empty segment, such as one from "--" in an eKey, is dropped here and never written.
        if (segment == null || segment.length == 0) {
            return;
        }

        Log("queueEkeySegment");

        // Segments are appended to the queue. cycleLock empties it before each lock or unlock, so
        // nothing left unsent from an earlier operation is written before the new segments.
        mEkeyQueue.add(segment);
        Log("---- queuing: " + segment.length + " bytes: " + Arrays.toString(Arrays.copyOf(segment, Math.min(segment.length, 4))) + "...");

    }

    /**
     * Returns true only when a write was started. Its completion arrives in onCharacteristicWrite,
     * which calls this again until the queue is empty; callers ignore the return value.
     */
    private Boolean dequeueEkeySegment() {
        Log("dequeEkeySegment");
        byte[] nextSegment = null;
        if (mEkeyQueue.size() > 0) {
            nextSegment = mEkeyQueue.removeFirst();
            if (nextSegment != null) {
                Log("------ sending eKey Fragment: " + nextSegment.length + " bytes: " + Arrays.toString(Arrays.copyOf(nextSegment, Math.min(nextSegment.length, 4))) + "...");
                mControlCharacteristic.setValue(nextSegment);
                mControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBluetoothGatt.writeCharacteristic(mControlCharacteristic);
                return true;
            } else {
                Log("&&&&& error eKey fragment at top of queue was null, not writing characteristic");
            }
        }
        return false;
    }

    /**
     * Turns each pair of hex digits into one byte, so "A1FF" becomes {(byte)0xA1, (byte)0xFF},
     * that is {-95, -1}. The loop reads s.charAt(i + 1), so it expects a string of even length.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /*****************************************
     * Begin Bluetooth Callback Listeners    *
     ****************************************/
    private ScanCallback mLeScanCallback = new ScanCallback() {
        // Every filtered result is reported to the callback and logged, as long as no peripheral
        // is connected yet; only a name match starts a connection.
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log("ScanCallback");
            final String deviceName = result.getDevice().getName();
            Log("Found: " + deviceName);

            if (mConnectedPeripheral != null) {
                Log(">>> Already connected to a peripheral, ignore new scan finding");
                return;
            }

            mCallback.BlePeripheralFound(result.getDevice(), result.getRssi());
            Map<String, String> logEventExtras = new HashMap<String, String>();
            logEventExtras.put("RSSI", String.valueOf(result.getRssi()));
            logService.log(LogEventType.deviceDiscovered, logEventExtras, result.getDevice().getAddress(), result.getDevice().getName(), null);

            Log("SCAN TARGET: " + mVendorId);
            // The match is a substring test, so vendor id "ab12" matches a device named
            // "Lock-AB12". Unnamed devices never match.
            if (deviceName != null && mVendorId != null && deviceName.toLowerCase().contains(mVendorId.toLowerCase())) {
                Log("MATCHED!!");

                mConnectedPeripheral = result.getDevice();
                // Once a lock matching the vendor id is found, stop scanning.
                stopScan();

                logService.log(LogEventType.connectToDevice, null, null, mVendorId, null);
                // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE
                // rather than classic Bluetooth.
                mBluetoothGatt = mConnectedPeripheral.connectGatt(mApplicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

                // If the connection is successful, we will be redirected to the BluetoothGattCallback.onConnectionStateChange callback below
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log("onBatchScanResults");
        }

        // A failed scan is only written to the debug log; no error reaches the callback.
        @Override
        public void onScanFailed(int errorCode) {
            Log("&&&&&&&&&&&&& onScanFailed: " + errorCode);
        }
    };

    /**
     * Runs the steps that follow a connection: discovery, characteristic setup, notification
     * setup, eKey segments, state reads and command writes.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                // Check if the peripheral connected or disconnected successfully
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // The status argument is not checked; only newState decides which branch runs.
                    Log("OnConnectionStateChange");

                    // Service discovery finishes in onServicesDiscovered. This callback does not
                    // override the RSSI read callback, so the RSSI read result is not used here.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        logService.log(LogEventType.deviceConnected, null, null, mVendorId, null);
                        mCallback.BleConnect(gatt.getDevice());

                        Log("STATE_CONNECTED");
                        // We successfully connected, proceed with service discovery
                        Log("Attempting to start service discovery. result:" +
                                mBluetoothGatt.discoverServices());

                        gatt.readRemoteRssi();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Disconnect is reported to the callback before the handle is closed.
                        logService.log(LogEventType.deviceDisconnected, null, null, mVendorId, null);
                        mCallback.BleDisconnect();
                        // Closing the connection lets the next scan connect to the lock again.
                        disconnectPeripheral();
                        Log("&&&&&&&&&&&&&  STATE_DISCONNECTED  &&&&&&&&&&&&&");
                    }
                }

                // Confirm the services we think the device had installed.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log("onServicesDiscovered");

                    // If discovery fails, only the status is logged, and the flow stops with no
                    // characteristic setup.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        configureCharacteristics();
                    } else {
                        Log("onServicesDiscovered received: " + status);
                    }
                }

                // Each missing service or characteristic logs and returns before notifications are
                // enabled. No descriptor write then happens, so no command is ever sent on that
                // connection.
                public void configureCharacteristics() {
                    Log("configureCharacteristics");
                    BluetoothGattService automationService =
                            mBluetoothGatt.getService(mServiceUUID);

                    if (automationService == null) {
                        Log("Device does not support ERL, mServiceUUID is missing");
                        return;
                    }

                    mStateCharacteristic =
                            automationService.getCharacteristic(mStateCharacteristicUUID);

                    if (mStateCharacteristic == null) {
                        Log("Device does not support ERL, mStateUUID is missing");
                        return;
                    }

                    logService.log(LogEventType.bleFoundStateCharacteristic, null, null, mVendorId, null);

                    mControlCharacteristic = automationService.getCharacteristic(mControlCharacteristicUUID);
                    if (mControlCharacteristic == null) {
                        Log("Device does not support ERL, mControlCharacteristic is missing");
                        return;
                    }

                    logService.log(LogEventType.bleFoundControlCharacteristic, null, null, mVendorId, null);
                    logService.log(LogEventType.bleFoundAllCharacteristics, null, null, mVendorId, null);

                    // Turning notifications on locally and then writing the descriptor are both
                    // needed for state changes to arrive in onCharacteristicChanged; the
                    // descriptor write also sets off onDescriptorWrite.
                    mBluetoothGatt.setCharacteristicNotification(mStateCharacteristic, true);
                    BluetoothGattDescriptor desc = mStateCharacteristic.getDescriptor(mStateDescriptorUUID);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(desc);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Queued eKey segments are sent whatever the descriptor write status was,
                    // while the command alone requires GATT_SUCCESS.
                    Log("onDescriptorWrite");
                    // There are situations where we will need to provide an eKey in addition to a Unlock Code
                    // to execute a command
                    if (mEkeyQueue.size() > 0) {
                        Log("....begin sending eKey to lock");
                        dequeueEkeySegment();
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log("....no eKey, so just send the current command");
                            sendCommand();
                        }
                    }

                }

                // Issues one GATT operation for mCurrentCommand and then advances the plan. Lock
                // and unlock both write the unlock code when one is set; they differ only in the
                // single fallback byte, 0x00 for unlock and 0x01 for lock.
                private void sendCommand() {

                    Log("sendCommand");

                    // none has no case, so it starts no operation.
                    switch (mCurrentCommand) {

                        case unlock:

                            Log("--- send unlock command");

                            if (mUnlockCode.length() > 0) {
                                Log("------sending unlock code");
                                mControlCharacteristic.setValue(hexStringToByteArray(mUnlockCode));
                            } else {
                                Log("------sending byte[0]");
                                mControlCharacteristic.setValue(new byte[]{0x00});
                            }

                            logService.log(LogEventType.bleWriteCharacteristic, null, null, mVendorId, null);
                            mControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            mBluetoothGatt.writeCharacteristic(mControlCharacteristic);

                            break;

                        case lock:
                            Log("--- send lock command");
                            if (mUnlockCode.length() > 0) {
                                Log("------sending unlock code");
                                mControlCharacteristic.setValue(hexStringToByteArray(mUnlockCode));
                            } else {
                                Log("------sending byte[1]");
                                mControlCharacteristic.setValue(new byte[]{0x01});
                            }
                            logService.log(LogEventType.bleWriteCharacteristic, null, null, mVendorId, null);
                            mControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            mBluetoothGatt.writeCharacteristic(mControlCharacteristic);

                            break;

                        case checkLockState:
                        case checkLockStateForOperation:
                            // Both check commands read the state; the answer arrives in
                            // onCharacteristicRead.
                            mBluetoothGatt.readCharacteristic(mStateCharacteristic);
                            break;
                    }

                    // Once we send the command, reset the current command unless we're
                    // verifying the state before engaging the operation.  In those cases move
                    // the current command to whatever command we should perform next.
                    if (mCurrentCommand == Command.checkLockStateForOperation) {
                        // For unlockLock this turns checkLockStateForOperation into unlock, so the
                        // read result decides whether to write unlock next.
                        mCurrentCommand = mSecondaryCommand;
                    } else {
                        // After a lock or unlock write this leaves none, so the write callback
                        // reports the result instead of sending again.
                        mCurrentCommand = Command.none;
                    }
                }

                // Decides from the state read whether the planned command is still needed. For
                // example, with a first byte of 0x09 the lock counts as locked, so a pending lock
                // is dropped and the state is only reported, while a pending unlock is written.
                // The lock state 0x08 (locking) has bit 0 clear, so here it counts as unlocked.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    logService.log(LogEventType.bleReadCharacteristic, null, null, mVendorId, null);
                    Log("onCharacteristicRead: " + status);
                    // A failed read leaves no state to report or act on.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    byte[] characteristicValue = characteristic.getValue();
                    // Only bit 0 counts here: 0x19 and 0x01 read as locked, 0x80 and 0x08 as
                    // unlocked.
                    boolean currentlyLocked = (characteristicValue[0] & 0x01) == 1;

                    // If there is a pending command and the lock is not already in the
                    // state that command asks for...
                    if (mCurrentCommand != Command.none &&
                            !(currentlyLocked && mCurrentCommand == Command.lock) &&
                            !(!currentlyLocked && mCurrentCommand == Command.unlock)) {
                        // Send the command
                        sendCommand();

                    } else { // If there's no command to send, just relay back the current state
                        // Reports the state and clears the pending command; the connection itself
                        // is left open.
                        Log(">>> Disconnecting from onCharacteristicRead");
                        sendLockStateUpdate(characteristic.getValue());
                        mCurrentCommand = null;
                    }
                }

                // Read the characteristic's value.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Notifications enabled in configureCharacteristics arrive here whenever the
                    // lock changes state, including after a lock or unlock write.
                    Log("onCharacteristicChanged");
                    logService.log(LogEventType.bleStateCharacteristicUpdated, null, null, mVendorId, null);
                    sendLockStateUpdate(characteristic.getValue());

                    // A plain state check is done once any state value arrives; pending lock or
                    // unlock plans are left alone.
                    if (mCurrentCommand == Command.checkLockState) {
                      mCurrentCommand = Command.none;
                    }
                }

                // Reports the plugin state only to logService, and reports the lock state to both
                // the callback and logService.
                private void sendLockStateUpdate(byte[] value) {
                    Log("Characteristic Value: " + Arrays.toString(value));


                    boolean isPluginLocked = false;

                    // The high nibble of the first status byte is the plugin state and the low
                    // nibble is the lock state. For example, 0x19 gives plugin 0x10
                    // (locked) and lock 0x9 (locked), so it reports locked_with_plugin_locked,
                    // while 0x80 gives plugin inserted and lock unlocked.
                    int pluginValue = value[0] & 0x0F0;

                    switch (pluginValue) {
                        case 0x000:
                            Log("Sending update for plugin state: not inserted");
                            logService.log(LogEventType.pluginStateNotInserted, null, null, mVendorId, null);
                            break;
                        case 0x010:
                            Log("Sending update for plugin state: locked");
                            logService.log(LogEventType.pluginStateLocked, null, null, mVendorId, null);
                            isPluginLocked = true;
                            break;
                        case 0x080:
                            Log("Sending update for plugin state: inserted");
                            logService.log(LogEventType.pluginStateInserted, null, null, mVendorId, null);
                            break;
                        default:
                            Log("Unsupported plugin state.");
                            Map<String, String> logEventExtras = new HashMap<String, String>();
                            logEventExtras.put("characteristic_first_byte", String.valueOf(value[0]));
                            logService.log(LogEventType.unsupportedPluginState, logEventExtras, null, mVendorId, null);
                    }

                    // Both 0x1 and 0x9 report locked, using the plugin result to pick
                    // locked_with_plugin_locked. Any other value, for example 0x5 from a first
                    // byte of 0x85, sends no lock-state callback at all.
                    int lockValue = value[0] & 0x00F;

                    switch (lockValue) {
                        case 0x000:
                            Log("Sending update for lock state: unlocked");
                            mCallback.BleLockState(BleLockState.unlocked);
                            logService.log(LogEventType.lockStateUnlocked, null, null, mVendorId, null);
                            break;
                        case 0x001:
                            Log("Sending update for lock state: locked");
                            mCallback.BleLockState(isPluginLocked ? BleLockState.locked_with_plugin_locked : BleLockState.locked);
                            logService.log(LogEventType.lockStateLocked, null, null, mVendorId, null);
                            break;
                        case 0x008:
                            Log("Sending update for lock state: locking");
                            mCallback.BleLockState(BleLockState.locking);
                            logService.log(LogEventType.lockStateLocking, null, null, mVendorId, null);
                            break;
                        case 0x009:
                            Log("Sending update for lock state: locked");
                            mCallback.BleLockState(isPluginLocked ? BleLockState.locked_with_plugin_locked : BleLockState.locked);
                            logService.log(LogEventType.lockStateLocked, null, null, mVendorId, null);
                            break;
                        default:
                            Log("Unsupported lock state. Not sending update.");
                            Map<String, String> logEventExtras = new HashMap<String, String>();
                            logEventExtras.put("characteristic_first_byte", String.valueOf(value[0]));
                            logService.log(LogEventType.unsupportedLockState, logEventExtras, null, mVendorId, null);
                    }
                    // Processes the queued log events after every state report.
                    logService.processQueue();
                }

                // Runs after every control write. It sends the next eKey segment first, then any
                // pending command, and only once nothing is left does it report the result of the
                // final control write.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log("*** onCharacteristicWrite: " + status);
                    logService.log(status == BluetoothGatt.GATT_SUCCESS ? LogEventType.bleWriteCharacteristicSuccess : LogEventType.bleWriteCharacteristicFailure, null, null, mVendorId, null);

                    // There are situations where we will need to provide an eKey in addition to a Unlock Code
                    // to execute a command
                    if (mEkeyQueue.size() > 0) {
                        // The next segment is sent even if this write failed, because the status
                        // is not checked on this path.
                        dequeueEkeySegment();
                    } else {

                        if (mCurrentCommand != Command.none) {

                            sendCommand();

                        } else {

                            // Only a write to the control characteristic reports success or
                            // failure to the callback.
                            if (characteristic.getUuid().equals(mControlCharacteristicUUID)) {

                                Log("Wrote value for control characteristic");

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    mCallback.BleLockCommandWritten(true);
                                } else {
                                    mCallback.BleLockCommandWritten(false);
                                }

                            }
                        }
                    }
                }
            };


    /*****************************************
     * Utility Functions                     *
     ****************************************/

    private void Log(String message) {
        // A new formatter is made on each call, giving timestamps such as "14:03:07.125".
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        String dateText = sdf.format(currentDate);

        android.util.Log.d(TAG, "******* " + dateText + " " + message);
    }

    /**
     * Posts {"vendor_id": ...} with basic auth built from the phone number and token, then reads
     * the keys from data.ble_action.cmd.message in the JSON reply. String.valueOf turns an unset
     * vendor id into the text "null". Any exception, from the network, from parsing or from a
     * missing object on that path, is caught and logged as fetchUnlockCodeFailure, and a new
     * AxaKeys is returned in place of the result.
     */
    private AxaKeys fetchKeysFromApi() {
        logService.log(LogEventType.fetchUnlockCode, null, null, mVendorId, null);
        String url = mHardwareBaseUrl + "/v7/hardware/unlock";
        String errorMessage = "";

        try {

            AxaKeys axaKeys = null;

            OkHttpClient client = new OkHttpClient.Builder()
                    .build();
            String credential = Credentials.basic(mPhoneNumber, mToken);

            JsonObject requestJson = new JsonObject();
            requestJson.addProperty("vendor_id", String.valueOf(mVendorId));
            String json = requestJson.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", credential)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            // execute runs the request on the calling thread and returns only after the response
            // arrives or the call throws.
            Response response = client.newCall(request).execute();
            String jsonResponse = response.body().string();

            Log.d(TAG, "Received unlock response");

            Gson gson = new Gson();
            AxaPayload payload = gson.fromJson(jsonResponse, AxaPayload.class);

            // A missing data, ble_action, cmd or message object in the reply throws here, which
            // ends in the catch block below.
            axaKeys = payload.data.ble_action.cmd.message;
            Log.d(TAG, "Received eKey: " + (axaKeys.eKey != null));
            Log.d(TAG, "Received Passcode: " + (axaKeys.passkey != null));

            Map<String, String> logEventExtras = new HashMap<String, String>();
            // Only the presence of each key is logged, never the key values.
            logEventExtras.put("key", String.valueOf(axaKeys.eKey != null));
            logEventExtras.put("passcode", String.valueOf(axaKeys.passkey != null));
            logService.log(LogEventType.fetchUnlockCodeSuccess, logEventExtras, null, mVendorId, null);

            return axaKeys;

        } catch (Exception e) {
            System.out.println(e);
            errorMessage = e.getLocalizedMessage();
            Map<String, String> logEventExtras = new HashMap<String, String>();
            logEventExtras.put("error", errorMessage);
            logService.log(LogEventType.fetchUnlockCodeFailure, logEventExtras, null, mVendorId, null);
            return new AxaKeys();
        }
    }
}

/*
 * Drives a Bluetooth LE lock: it scans for a device that advertises one service UUID and whose
 * name equals the vendor id, connects over GATT, finds a write and a notify characteristic, and
 * exchanges short text commands with the lock. The lock, unlock and status operations first POST
 * to a hardware server to get the command string, keep it in mBleMessage and mCurrentCommand, and
 * send it twice, either at once or after service discovery. Replies arrive as notifications, are
 * buffered in dataString and parsed by receivedData, which reports lock state, battery level and
 * install keys through the callback. A disconnect leads to up to three reconnects, and tearDownBle
 * resets all connection state.
 */
package co.misanor.movaticble.desi;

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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Nearly every method logs through logService, which stays null until setPhoneNumber,
 * setHardwareBaseUrl or setToken has run, so one of those setters must be called before any scan
 * or command.
 */
public class DesiImplementation implements BleHandlerInterface {

    private Context mApplicationContext;
    private IBleControllerCallback mCallback;

    /**
     * Compared for equality with the advertised device name to pick which lock to connect to, and
     * passed with every log event.
     */
    private String mVendorId;
    private String mToken;
    /**
     * Used as the Basic auth user name, with mToken as the password, on requests to the hardware
     * server.
     */
    private String mPhoneNumber;

    LogService logService;

    // Objects used to scan for and connect to BLE
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mConnectedPeripheral;

    // These objects are used to send BLE commands once the characteristics are found
    private BluetoothGattCharacteristic mReadCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Used both as the scan filter and to pick the one discovered service whose characteristics
     * are examined.
     */
    private final UUID mServiceUUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID mReadCharacteristicUUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID mWriteCharacteristicUUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * A characteristic with this UUID is read only when it sits inside the service above; its
     * value is then reported as the serial number.
     */
    private final UUID mSerialNumberUUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    private final String mLearnSuccess = "*";
    private final String mCommandInstall = "!";
    private final String mCommandWait = "&"; // Resets disconnect timeout
    private final String mCommandDisconnect = "#";

    private final String TAG = "DESI_IMPLEMENTATION";

    /**
     * Starts false and is only read once, to give mLockIsReady its starting value.
     */
    private Boolean mReceivedLockState = false;

    /**
     * Chooses how receivedData parses incoming bytes (install key framing or angle-bracket frames)
     * and whether a matching state reply triggers the disconnect command; it also decides whether
     * service discovery sends a command or starts the keep-alive.
     */
    private Command mCurrentCommand = Command.none;

    enum Command {
        checkLockState,
        lock,
        unlock,
        install,
        disconnect,
        wait,
        none,
    }

    /**
     * The command text from the server, written as-is for the unlock, lock and status commands; it
     * is not cleared after use, so a later discovery can resend an earlier message.
     */
    private String mBleMessage;

    private String mHardwareBaseUrl = "";

    private Timer mKeepAliveTimer;
    /**
     * Starts false and becomes true only once both characteristics are found with a command
     * pending; runCommand refuses to write while it is false.
     */
    private Boolean mLockIsReady= mReceivedLockState;

    /**
     * Counts reconnect attempts after a disconnect. Once it reaches 3 the failure is reported
     * instead of retrying. beginScan starts each operation's count at 0.
     */
    private Integer mConnectRetryCount = 0;

    public DesiImplementation(Context applicationContext, IBleControllerCallback callback) {
        this.mApplicationContext = applicationContext;
        this.mCallback = callback;
    }

    //region Setters
    public void setVendorId(String vendorId) {
        mVendorId = vendorId;
    }

    /**
     * Each of these three setters builds a new LogService from the current phone number, base URL
     * and token, with the new value passed directly, so whichever setter runs last decides the
     * logger's settings.
     */
    public void setPhoneNumber(String phoneNumber) {

        logService = new LogService(mApplicationContext, this.mHardwareBaseUrl, "Desi",
                phoneNumber, mToken);

        this.mPhoneNumber = phoneNumber;
    }

    public void setHardwareBaseUrl(String hardwareBaseUrl) {
        mHardwareBaseUrl = hardwareBaseUrl;

        logService = new LogService(mApplicationContext, hardwareBaseUrl, "Desi",
                mPhoneNumber, mToken);
    }

    public void setToken(String token) {

        logService = new LogService(mApplicationContext, this.mHardwareBaseUrl, "Desi",
                mPhoneNumber, token);

        this.mToken = token;
    }

    /**
     * Discards the value; mBleMessage is set only from server responses in the unlock, lock and
     * status methods.
     */
    public void setBleMessage(String bleMessage) {
    }

    public void setEkey(String ekey) {
    }

    public void setUnlockCode(String unlockCode) {
    }

    public void setMacAddress(String macAddress) {
    }

    public void setInRentalUnlockId(String inRentalUnlockId) {
    }
    //endregion

    /**
     * Data string to collect incoming calls to BLE central and detect and execute commands
     */
    String dataString = "";

    /**
     * Called from the onCharacteristicChanged callback
     *
     * @param data Received data
     */
    private void receivedData(byte[] data) {

        // Decodes with the platform default charset; a multi-byte character split across two
        // notifications would not decode cleanly.
        String receivedData = new String(data);

        // Notifications can split one message across calls, so chunks are appended and parsed from
        // the whole buffer each time.
        dataString += receivedData;

        Log.d(TAG, ">>>> dataString: " + dataString);

        // During install the key comes framed as [key]. It is reported only once its ']' has
        // arrived, so a half-received key is never reported.
        if (mCurrentCommand == Command.install) {
            // The lazy group takes the first bracketed run: with a buffer of "xx[ab12]", key is
            // "ab12", and the callback gets "[ab12]" with the brackets put back.
            Pattern pattern = Pattern.compile("\\[(.*?)\\]");
            Matcher matcher = pattern.matcher(dataString);
            if (matcher.find()) {
                String key = matcher.group(1);

                Log.d(TAG, "@@@@  Encryption Key Found @@@@@");

                mCallback.BleRetrievedEncryptionKey("[" + key + "]");

                Map<String, String> map = new HashMap<String, String>();
                map.put("key", key);
                logService.log(LogEventType.receivedDeviceKey, null, null, mVendorId, null);

                // Clearing the buffer drops anything that arrived after the key in the same
                // buffer, including a '*' in that chunk.
                dataString = "";
            }
            else {
                // The '*' reply ends the install: the command goes back to none, so later data is
                // parsed as angle-bracket frames.
                if (dataString.contains("*")) {

                    Log.d(TAG, "@@@@ learn_success @@@@");

                    mCurrentCommand = Command.none;
                    dataString = "";
                    mCallback.BleConfigurationComplete();
                    logService.log(LogEventType.deviceConfigured, null, null, mVendorId, null);

                }
            }

        }
        else {

            Log.d(TAG, "dataString: " + dataString);

            // Reads every complete <...> frame in the buffer. For "<%87><OPR><C", the loop reports
            // battery 87, then the unlocked state, and leaves "<C" to wait for the rest of its
            // frame.
            Pattern pattern = Pattern.compile("\\<(.*?)\\>");
            Matcher matcher = pattern.matcher(dataString);
            int index = -1;

            while (matcher.find()) {
                // Remembers the end of the last complete frame so the buffer can be cut after it.
                index = matcher.end();

                String command = matcher.group(1);

                Log.d(TAG, "###  Command: " + command);

                if (command.startsWith("%")) {
                    try {
                        String batteryPercentageMessage = command.substring(1);

                        // A non-numeric value such as "%ab" throws NumberFormatException; it is
                        // caught just below, so the other frames in the buffer are still handled.
                        BigInteger batteryLevel = new BigInteger(batteryPercentageMessage);
                        mCallback.BleBatteryLevel("percent", batteryLevel);

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("percentage", batteryPercentageMessage);

                        logService.log(LogEventType.reportVoltage, map, null, mVendorId, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (command.equals("CLR") || command.equals("C1R")) {
                    Log.d(TAG, "$$$ Lock is locked!");

                    // A locked or locking reply that answers a lock command ends the session by
                    // sending the disconnect command; a reply to a status query only reports the
                    // state.
                    if (mCurrentCommand == Command.lock) {
                        // runCommand empties dataString at its start, but the matcher keeps
                        // scanning the string it was built on, so the later frames in this buffer
                        // are still handled.
                        runCommand(Command.disconnect);
                        logService.log(LogEventType.unlockSuccess, null, null, mVendorId, null);
                    }

                    logService.log(LogEventType.lockStateLocked, null, null, mVendorId, null);

                    mCallback.BleLockState(BleLockState.locked);
                } else if (command.equals("CLB") || command.equals("C1B")) {
                    Log.d(TAG, "$$$ Lock is locking!");

                    if (mCurrentCommand == Command.lock) {
                        runCommand(Command.disconnect);
                        logService.log(LogEventType.unlockSuccess, null, null, mVendorId, null);
                    }
                    logService.log(LogEventType.lockStateLocking, null, null, mVendorId, null);
                    mCallback.BleLockState(BleLockState.locking);
                } else if (command.equals("OPB")) {
                    Log.d(TAG, "$$$ Lock is unlocking!");

                    if (mCurrentCommand == Command.unlock) {
                        runCommand(Command.disconnect);
                        logService.log(LogEventType.unlockSuccess, null, null, mVendorId, null);
                    }
                    logService.log(LogEventType.lockStateUnlocking, null, null, mVendorId, null);
                    mCallback.BleLockState(BleLockState.unlocking);
                } else if (command.equals("OPR")) {
                    Log.d(TAG, "$$$ Lock is unlocked!");

                    if (mCurrentCommand == Command.unlock) {
                        runCommand(Command.disconnect);
                        logService.log(LogEventType.unlockSuccess, null, null, mVendorId, null);
                    }

                    logService.log(LogEventType.lockStateUnlocked, null, null, mVendorId, null);

                    mCallback.BleLockState(BleLockState.unlocked);
                } else {
                    Log.d(TAG, "$$$ Some other data:" + command);
                    mCallback.BleLogEvent(BleEventSeverity.verbose, "didUpdateValueFor: " + command);
                }
            }

            // If we got at least one valid message from the data,
            // then substring the dataString so it doesn't grow indefinitely
            if ((index > -1) && (index <= dataString.length())) {
                dataString = dataString.substring(index);
            }
        }
    }

    /**
     * Write data command utility function
     *
     * @param command Command type to be executed
     */
    private void runCommand(Command command) {
        byte[] data;
        // Clearing the buffer first means a reply to this command is parsed without partial data
        // left from earlier traffic; this happens even when the guards below return early.
        dataString = "";

        Log.d(TAG, "Run command");

        if (mConnectedPeripheral == null) {
            Log.d(TAG, "Cannot run command without connected peripheral.");
            return;
        }
        // Commands issued before discovery has finished are dropped here; onServicesDiscovered
        // sends the pending command later.
        if (!mLockIsReady) {
            Log.d(TAG, "Cannot run command until lock is ready.");
            return;
        }

        try {
            Map<String, String> map = new HashMap<String, String>();

            // Each case logs the payload, then sets the characteristic value and starts a write;
            // the write result comes back later in onCharacteristicWrite.
            switch (command) {
                case wait:
                    Log.d(TAG, "Sending wait command: " + mCommandWait);

                    map.put("payload", mCommandWait);
                    logService.log(LogEventType.bleWriteCharacteristic, map, null, mVendorId, null);

                    data = mCommandWait.getBytes();
                    mWriteCharacteristic.setValue(data);
                    mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                    break;
                case disconnect:
                    Log.d(TAG, "Sending disconnect command: #");

                    map.put("payload", mCommandDisconnect);
                    logService.log(LogEventType.bleWriteCharacteristic, map, null, mVendorId, null);

                    data = mCommandDisconnect.getBytes();
                    mWriteCharacteristic.setValue(data);
                    mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                    break;
                case install:
                    Log.d(TAG, "Sending install command: " + mCommandInstall);

                    map.put("payload", mCommandInstall);
                    logService.log(LogEventType.bleWriteCharacteristic, map, null, mVendorId, null);

                    data = mCommandInstall.getBytes();
                    mWriteCharacteristic.setValue(data);
                    mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                    break;
                case unlock:
                case lock:
                case checkLockState:
                    Log.d(TAG, "Sending " + command.name() + " command: " + mBleMessage);

                    map.put("payload", mBleMessage);
                    logService.log(LogEventType.bleWriteCharacteristic, map, null, mVendorId, null);

                    // If mBleMessage or mWriteCharacteristic is null, the NullPointerException is
                    // caught below and only logged.
                    data = mBleMessage.getBytes();
                    mWriteCharacteristic.setValue(data);
                    mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                    break;
                default:
                    Log.d(TAG, "No command.");
            }
        } catch (Exception e) {
            Log.d(TAG, "runCommand: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends the command now and again 750 ms later on a timer thread; the timer cancels itself
     * after it fires so its thread does not stay alive.
     */
    private void runCommandTwice(final Command command) {
        runCommand(command);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runCommand(command);
            }
        }, 750);
    }

    /**
     * Scan callback to which you can add device filters if needed
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only devices whose advertised name starts with "U" are considered; unnamed devices
            // are skipped.
            BluetoothDevice device = result.getDevice();

            Log.d(TAG, "*** ScanCallback: " + device.getName());

            if (device != null) {
                if (device.getName() != null) {
                    if (device.getName().startsWith("U")) {
                        Log.d(TAG, "Found: " + device.getName());

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("RSSI", String.valueOf(result.getRssi()));
                        logService.log(LogEventType.deviceDiscovered, map, result.getDevice().getAddress(), result.getDevice().getName(), null);

                        // With a vendor id set, the scan stops and connects at the first exact
                        // name match, and only while no peripheral is connected. Without one,
                        // every "U" device is reported and the scan keeps running.
                        if ((mVendorId != null) && (mVendorId.length() > 0)) {
                            if (mConnectedPeripheral == null) {

                                if (result.getDevice().getName().equals(mVendorId)) {

                                    Log.d(TAG, "!!!!!!!!!!!!!!!!!  Found the VendorId you're looking for  !!!!!!!!!!!!!!!!!!");

                                    logService.log(LogEventType.stopScan, null,null, mVendorId, null);
                                    // The scan is stopped before connectGatt so this callback
                                    // cannot start a second connection to the same lock.
                                    mBluetoothLeScanner.stopScan(this);
                                    mCallback.BlePeripheralFound(result.getDevice(), result.getRssi());

                                    logService.log(LogEventType.connectToDevice, null,null, mVendorId, null);


                                    Log.d(TAG, "***********  Connecting to " + result.getDevice().getName());
                                    mBluetoothGatt = result.getDevice().connectGatt(mApplicationContext, false,
                                            gattCallback, BluetoothDevice.TRANSPORT_LE);
                                }
                            } else {
                                Log.d(TAG, "...already have peripheral, return from scan result");
                            }
                        } else {
                            mCallback.BlePeripheralFound(result.getDevice(), result.getRssi());
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "=========== onBatchScanResults ===========");
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "=========== onScanFailed ===========");
            // A failed scan tears down the whole session, including any connection.
            tearDownBle();
        }
    };

    /**
     * Every operation calls this first. A missing manager, adapter or scanner is reported as an
     * error event and the method returns, so no scan starts and no reconnect count is reset.
     */
    @Override
    public void beginScan() {
        // Initializes Bluetooth adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth Manager service unavailable.");
            return;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth adapter unavailable.");
            return;
        }
        mBluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth scanner unavailable.");
            return;
        }

        // Build a list of scanfilters containing the desired scanfilter objects
        // for the lock's service UUID
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(mServiceUUID)).build();
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        scanFilters.add(scanFilter);

        // Scan for devices advertising the proper service
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // Resetting here gives each operation its own three reconnects, so failures from an
        // earlier session do not count.
        mConnectRetryCount = 0;
        logService.log(LogEventType.startScan, null, null, mVendorId, null);
        mBluetoothLeScanner.startScan(scanFilters, scanSettings, mLeScanCallback);
    }

    @Override
    public void stopScan() {
        if (mBluetoothLeScanner != null) {
            logService.log(LogEventType.stopScan, null, null, mVendorId, null);
            mBluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    @Override
    public void disconnectPeripheral() {
        Log.d(TAG, "*** Disconnect Peripheral");

        // Calls only disconnect, not close; the disconnect callback that follows closes the GATT
        // object and goes through the reconnect logic.
        if (mConnectedPeripheral != null) {
            if (mBluetoothGatt != null) mBluetoothGatt.disconnect();

            mConnectedPeripheral = null;
        }
    }

    @Override
    public void tearDownBle() {
        Log.d(TAG, "*** Teardown BLE");

        logService.log(LogEventType.bleTeardown, null, null, mVendorId, null);
        stopScan();
        stopKeepAlive();
        // The disconnect command has to be sent before the fields below are cleared, because
        // runCommand needs the connected peripheral and the ready flag.
        runCommand(Command.disconnect);
        if (mBluetoothGatt != null) {
            Log.d(TAG, "***   Disconnect from Gatt.");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        mWriteCharacteristic = null;
        mReadCharacteristic = null;
        mBluetoothLeScanner = null;
        mBluetoothGatt = null;
        mCurrentCommand = Command.none;
        mLockIsReady = false;

        mConnectedPeripheral = null;

        // Asks the log service to process its queue once the session has ended.
        logService.processQueue();
    }

    @Override
    public void unlockLock() {
        Log.d(TAG, "*** Unlock Lock");

        logService.log(LogEventType.startOpenLock, null, null, mVendorId, null);

        beginScan();

        // POST to getCommand on vendors server
        String command = fetchCommandFromApi(Command.unlock, mVendorId, null);

        if ((command != null) && (!command.isEmpty())) {
            stopKeepAlive();

            mCurrentCommand = Command.unlock;
            mBleMessage = command;
            // Sends now only when an earlier connection is already ready, after a 1000 ms delay.
            // Otherwise onServicesDiscovered finds mCurrentCommand and mBleMessage set and sends
            // them itself.
            if (mLockIsReady) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runCommandTwice(mCurrentCommand);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void lockLock() {
        Log.d(TAG, "*** Lock Lock");

        logService.log(LogEventType.startCloseLock, null, null, mVendorId, null);

        beginScan();

        // POST to getCommand on vendors server
        String command = fetchCommandFromApi(Command.lock, mVendorId, null);

        if ((command != null) && (!command.isEmpty())) {
            mCurrentCommand = Command.lock;
            mBleMessage = command;
            stopKeepAlive();
            // If the lock is not yet ready, both sends are dropped by runCommand and the command
            // is sent again once discovery finishes.
            runCommandTwice(mCurrentCommand);
        }
    }

    @Override
    public void checkIfUnlocked() {
        Log.d(TAG, "*** Check if Unlocked");

        logService.log(LogEventType.queryLockStatus, null,null, mVendorId, null);

        beginScan();

        // POST to getCommand on vendors server
        String command = fetchCommandFromApi(Command.checkLockState, mVendorId, null);

        if ((command != null) && (!command.isEmpty())) {
            mCurrentCommand = Command.checkLockState;
            mBleMessage = command;
            stopKeepAlive();
            runCommandTwice(mCurrentCommand);
        }
    }

    @Override
    public void installLock() {
        Log.d(TAG, "*** Install Lock");

        logService.log(LogEventType.startInstallLock, null,null, mVendorId, null);

        // The command is set before the scan starts so that the install framing applies to the
        // first bytes received. No server call is made; the install payload is the fixed "!"
        // character.
        mCurrentCommand = Command.install;
        beginScan();
        // When no peripheral is connected this returns without sending; discovery then either
        // sends a pending mBleMessage or starts the keep-alive.
        runCommand(mCurrentCommand);
    }

    /**
     * Interface methods for Connect, Discovery, Read and Write callbacks
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                logService.log(LogEventType.deviceConnected, null, null, mVendorId, null);

                BluetoothDevice connectedPeripheral = gatt.getDevice();
                mConnectedPeripheral = connectedPeripheral;
                mCallback.BleConnect(connectedPeripheral);

                // Attempts to discover services after successful connection.
                Log.i(TAG, "**** Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Map<String, String> map = new HashMap<String, String>();
                map.put("status", String.valueOf(status));
                logService.log(LogEventType.deviceDisconnected, map, null, mVendorId, null);

                // Clearing readiness first makes runCommand reject writes until a later discovery
                // finds the characteristics again.
                mLockIsReady = false;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();

                    // Retry up to 3 times to connect, then stop.
                }

                // The count is 0 after beginScan, so the first three disconnects each reconnect
                // (count 1, 2, 3) and the fourth reports RentalFailure and BleDisconnect.
                if (mConnectRetryCount < 3) {
                    mConnectRetryCount++;

                    HashMap<String, String> map2 = new HashMap<>();
                    map2.put("retry", String.valueOf(mConnectRetryCount));
                    logService.log(LogEventType.connectToDevice, map2, null, mVendorId, null);

                    // The new GATT object replaces the closed one and uses the same callback, so a
                    // successful reconnect repeats service discovery.
                    mBluetoothGatt = gatt.getDevice().connectGatt(mApplicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                else {
                    mCallback.RentalFailure("Disconnected from GATT server with status: " + status, "desi", "ble_communication_error");

                    mCallback.BleDisconnect();
                }

                Log.i(TAG, "Disconnected from GATT server.");
                mConnectedPeripheral = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService thisService : services) {
                    Log.d(TAG, "&&&&&&  Discovered Service: " + thisService.getUuid().toString());
                    // Only the one service UUID is searched; characteristics in other services,
                    // including a serial number characteristic there, are ignored.
                    if (thisService.getUuid().equals(mServiceUUID)) {
                        for (BluetoothGattCharacteristic characteristic : thisService.getCharacteristics()) {

                            Log.d(TAG, "&&&&&&  Discovered Characteristic: " + characteristic.getUuid().toString());

                            if (characteristic.getUuid().equals(mSerialNumberUUID)) {
                                gatt.readCharacteristic(characteristic);
                            }

                            if (characteristic.getUuid().equals(mReadCharacteristicUUID)) {

                                logService.log(LogEventType.bleFoundStateCharacteristic, null, null, mVendorId, null);

                                Log.d(TAG, "Found read characteristic");
                                mReadCharacteristic = characteristic;
                            } else if (characteristic.getUuid().equals(mWriteCharacteristicUUID)) {

                                logService.log(LogEventType.bleFoundControlCharacteristic, null, null, mVendorId, null);

                                Log.d(TAG, "Found write characteristic");
                                mWriteCharacteristic = characteristic;
                            }

                            final int charaProp = characteristic.getProperties();

                            // Notifications are turned on for every characteristic in the service
                            // that supports them, not only the read characteristic.
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                Log.d(TAG, "&&&&&&  Turn on characteristic notification for: " + characteristic.getUuid());

                                setCharacteristicNotification(characteristic, true);
                            }

                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                Log.d(TAG, "&&&&&&  Set write type default for: " + characteristic.getUuid());

                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            }

                            // When a characteristic supports both write kinds, this later call
                            // wins and writes go without response.
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                Log.d(TAG, "&&&&&&  Set Write no response for: " + characteristic.getUuid());

                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                        }
                        // Both characteristics must be present and a command pending; a connection
                        // with no command never becomes ready, so no keep-alive starts either.
                        if ((mWriteCharacteristic != null) && (mReadCharacteristic != null)
                                && (mCurrentCommand != Command.none)) {

                            // Have both read and write characteristics

                            logService.log(LogEventType.bleFoundAllCharacteristics, null, null, mVendorId, null);

                            Log.d(TAG, "Have both characteristics");
                            mLockIsReady = true;

                            // A pending message is sent twice after a 1000 ms delay; with no
                            // message, as in an install with no earlier server command, the
                            // keep-alive starts instead.
                            if ((mCurrentCommand != Command.none) && (mBleMessage != null)) {
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        runCommandTwice(mCurrentCommand);
                                    }
                                }, 1000);
                            } else {
                                startKeepAlive();
                            }

                        } else {
                            Log.e(TAG, "Do not have characteristics");
                        }
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received other than success status: " + status);
            }
        }

        /**
         * Enable this characteristic notification and configure the relevant descriptor
         * @param characteristic Characteristic to turn on notification
         * @param enabled Boolean expression to enable or disable the notification
         */
        private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
            //check mBluetoothGatt is available
            if (mBluetoothGatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }

            // Enables or disables notification on a give characteristic locally
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

            // Write the descriptor for notification locally and on the peripheral
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            // Writes the enable-notification value to every descriptor on the characteristic; the
            // result of each write is only logged.
            for(int i=0;i< descriptors.size();i++){
                BluetoothGattDescriptor descriptor = descriptors.get(i);
                Log.d(TAG, "Enabling server with descriptor: " + descriptor.getUuid());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                    Log.d(TAG, "### Write descriptor SUCCESS");
                } else {
                    Log.d(TAG, "### Write descriptor FAILED");
                }
            }
        }

        // Reports the serial number once it has been read
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "$$$$$$$$$$ onCharacteristicRead: " + status + " for " + characteristic.getUuid() + "$$$$$$$$$");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(mSerialNumberUUID)) {

                    // Decoded with the platform default charset, and reported whatever the current
                    // command is.
                    String serialNumber = new String(characteristic.getValue());

                    Log.d(TAG, "# Read serial number: " + serialNumber);

                    mCallback.BleRetrievedSerialNumber(serialNumber);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "$$$$$$$$$$ onCharacteristicWrite: " + status + " $$$$$$$$$");

            // Results are only logged; a failed write is not retried and does not change the
            // command state.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                logService.log(LogEventType.bleWriteCharacteristicSuccess, null, null, mVendorId,  null);

            } else {

                Map<String, String> map = new HashMap<String, String>();
                map.put("status", String.valueOf(status));
                logService.log(LogEventType.bleWriteCharacteristicFailure, map, null, mVendorId, null);

            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "$$$$$$$$$$ onCharacteristicChanged: " + characteristic.getUuid() + " $$$$$$$$$");

            // All notifications go to the same parser, whichever characteristic sent them.
            receivedData(characteristic.getValue());
        }


        // Confirm that notification descriptors are written
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "$$$$$$$$$$ onDescriptorWrite: " + status + " $$$$$$$$$");
        }
    };

    /**
     * Called from onServicesDiscovered, so the 500 ms sleep blocks that callback thread before the
     * first wait command is sent.
     */
    private void startKeepAlive() {
        Log.d(TAG, "*** Starting keep alive");
        // Cancelling any earlier timer first keeps at most one keep-alive timer running.
        stopKeepAlive();

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            Log.d(TAG, "Exception sleeping: " + e.getLocalizedMessage());
        }
        runCommand(Command.wait);

        mKeepAliveTimer = new Timer();

        TimerTask keepAliveTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "*** Sending keep alive");
                runCommand(Command.wait);
            }
        };

        // Repeats every 4000 ms until stopKeepAlive cancels it.
        mKeepAliveTimer.schedule(keepAliveTask, 4000, 4000);
    }

    /**
     * Does nothing when no timer exists, so callers can call it without checking; lock, unlock and
     * status call it before sending their own command.
     */
    private void stopKeepAlive() {
        Log.d(TAG, "*** Stopping keep alive");

        if (mKeepAliveTimer != null) {
            mKeepAliveTimer.cancel();
            mKeepAliveTimer = null;
        }
    }

    private String fetchCommandFromApi(Command commandType, String vendorId, String learnCommandId) {

        logService.log(LogEventType.fetchUnlockCode, null, null, mVendorId, null);

        // The path is the base URL plus "/v7/hardware/" and a suffix chosen by the command type;
        // lock and any other type not listed below use "lock".
        String url = mHardwareBaseUrl + "/v7/hardware/";
        // The vendor id is inserted without escaping, giving a body like {"vendor_id":  "U123"};
        // the install case adds the key field before closing the object.
        String body = "{\"vendor_id\":  \"" + vendorId + "\"";
        switch (commandType) {
            case install:
                url = url + "inititialize";
                body = body + ", \"lock_encryption_key\":  \"" + learnCommandId + "\"}";
                break;
            case unlock:
                url = url + "unlock";
                body = body + "}";
                break;
            case checkLockState:
                url = url + "status";
                body = body + "}";
                break;
            default:
                url = url + "lock";
                body = body + "}";
                break;
        }

        String responseBody = "";

        try {
            OkHttpClient client = new OkHttpClient.Builder().build();

            // Basic auth built from the phone number and token stored by the setters.
            String authorization = Credentials.basic(mPhoneNumber, mToken);

            Log.d(TAG, "Body=" + body);

            RequestBody postBody = RequestBody.create(MediaType.parse("application/json"), body);

            Request request = new Request.Builder().url(url).header("Authorization", authorization).header("Content-Type", "application/json").post(postBody).build();

            // The call runs synchronously on the caller's thread; an HTTP error status does not
            // throw here, so its body is handed to the JSON parser below.
            responseBody = client.newCall(request).execute().body().string();
            Log.d(TAG, responseBody);

            Gson gson = new Gson();

            DesiCommandPayload payload = gson.fromJson(responseBody, DesiCommandPayload.class);

            // A null at any level of this path throws NullPointerException, which the catch below
            // logs as a fetch failure before returning null.
            String nextCommand = payload.data.ble_action.cmd.message.command;

            Log.d(TAG, "Received command: " + nextCommand);

            Map<String, String> map = new HashMap<String, String>();
            map.put("command", nextCommand);


            logService.log(LogEventType.fetchUnlockCodeSuccess, null, null, mVendorId, null);

            return nextCommand;
        } catch (Exception e) {

            Map<String, String> map = new HashMap<String, String>();
            map.put("error", e.getLocalizedMessage());
            logService.log(LogEventType.fetchUnlockCodeFailure, map, null, mVendorId, null);

            System.out.println(e);
        }

        // Reached only after an exception, so callers get null for any network, parse or
        // missing-field failure.
        return null;
    }
}

/*
 * Drives a Bluetooth LE padlock through a lock, unlock or status cycle. It fetches a one-time
 * password over HTTP, scans for a device advertising the given service whose name ends in the
 * vendor ID, connects, enables notifications, writes a framed command in two parts and parses the
 * notified reply. The public entry points record the wanted command in mCurrentCommand; if no
 * peripheral is held they start a scan, and the GATT callback chain sends the command once
 * notifications are on. Every step is reported to the controller callback and to a LogService,
 * which one of the setters must create first.
 */
package co.misanor.movaticble.b80;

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

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class B80implementation implements BleHandlerInterface {

    // BLE stuff
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mTxCharacteristic;
    private BluetoothGattCharacteristic mRxCharacteristic;
    /**
     * Only the scan filter uses this; the device is found by this advertised UUID, while its GATT
     * traffic goes through the separate service UUID below.
     */
    private UUID mAdvertisedServiceUUID  = UUID.fromString("8E400001-F315-4F60-9FB8-838830DAEA50");
    private UUID mServiceUUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID mRxCharacteristicUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"); // rx = write
    private UUID mTxCharacteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"); // tx = notify
    /**
     * Written with the enable-notification value in configureCharacteristics; the completion of
     * that write in onDescriptorWrite is what finally sends a pending command.
     */
    private UUID mCccDDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Set as soon as a matching scan result is seen, before the connection completes, and cleared
     * only by disconnectPeripheral. While it is non-null, further scan results are ignored and
     * lock operations try to write directly instead of rescanning.
     */
    private BluetoothDevice mConnectedPeripheral;
    /**
     * Six characters as normalized by setVendorId; matched against the tail of the advertised
     * device name, written into every command frame and posted to the password API.
     */
    private String mVendorId;
    /**
     * Password from the API, copied as bytes into the command frame, so its length sets the frame
     * length.
     */
    private String mUnlockCode;
    /**
     * First 20 bytes of the framed command; written by sendCommand and then set to null.
     */
    private byte[] mCommandBytes1;
    /**
     * Remainder of the frame after the first 20 bytes; written from onCharacteristicWrite once the
     * first part succeeds, then set to null. Notifications are ignored while it is still set.
     */
    private byte[] mCommandBytes2;
    private String mPhoneNumber = "";
    private String mToken = "";
    /**
     * Base of the password endpoint and one of the three values every LogService is built from.
     */
    private String mHardwareBaseUrl = "";

    private Context mApplicationContext;
    private IBleControllerCallback mCallback;

    private final String TAG = "B80Impelementation";

    /**
     * Created only by the three setters below, so one of them must run before any scan, lock or
     * query call, since all of those log through it.
     */
    LogService logService;

    /**
     * Pending operation: it picks the opcode in buildCommand, makes sendCommand return early while
     * none, and is reset to none once the lock answers in evaluateSuccessByte.
     */
    private Command mCurrentCommand = Command.none;
    enum Command {
        checkLockState,
        lock,
        unlock,
        none,
    }

    private LinkedList<byte[]> mEkeyQueue =  new LinkedList<>();


    public B80implementation (
            Context app,
            IBleControllerCallback callback){
        mApplicationContext = app;
        mCallback = callback;
        initializeCentral();
    }

    private void initializeCentral(){
        // Only reports a missing adapter; the manager and scanner are fetched later in beginScan.
        Log("Initialize Central");

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Log("Bluetooth not enabled");
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth not enabled.");
        }
    }

    // region Highlevel Methods

    @Override
    public void beginScan(){
        Log("############# Begin Scan  ############");

        // Each scan re-fetches manager, adapter and scanner, and any missing piece ends the call
        // with an error event and no scan.
        mBluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth Manager service unavailable.");
            return;
        }

        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth adapter unavailable.");
            return;
        }

        mBluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth scanner unavailable.");
            return;
        }

        // With this filter onScanResult only sees devices advertising the UUID; the vendor ID is
        // then checked against the device name there.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(mAdvertisedServiceUUID))
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        Log("******* STARTING SCAN  *********");
        logService.log(LogEventType.startScan,null,null,mVendorId,null);
        mBluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
    }

    @Override
    public void stopScan(){
        Log("############# Stop Scan #############");
        // Guarded because stopScan is also reached from tearDownBle and from the scan callback,
        // possibly before beginScan obtained a scanner.
        if (mBluetoothLeScanner != null) {
            logService.log(LogEventType.stopScan,null,null,mVendorId,null);
            mBluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    /**
     * Each result taken while no peripheral is held is reported and logged; the first whose name
     * matches the vendor ID becomes the peripheral and starts a connection.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log("onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log("&&&&&&&&&&&&& onScanFailed: " + String.valueOf(errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log("ScanCallback");

            String name = result.getDevice().getName();
            Log("Found: " + name);

            // If we already have a connected peripheral, no need
            // to go further.  bounce out.
            if (mConnectedPeripheral != null) {
                Log(">>> Already connected to a peripheral, ignore new scan finding");
                return;
            }

            // Reported before the vendor check, so the callback hears about every filtered device
            // until one is chosen.
            mCallback.BlePeripheralFound(result.getDevice(), result.getRssi());

            // Log Event - Device Discovered
            Map<String, String> metadata = new HashMap<>();
            metadata.put("RSSI", String.valueOf(result.getRssi()));
            logService.log(LogEventType.deviceDiscovered,metadata,result.getDevice().getAddress(),result.getDevice().getName(),null);

            // Compares the name from index 8 on, ignoring case; a 14-character name whose last six
            // characters equal the vendor ID in any letter case matches.
            if (name != null && mVendorId != null && name.substring(8).compareToIgnoreCase(mVendorId) == 0) {
                // found matching vendor ID.
                mConnectedPeripheral = result.getDevice();
                Log("Connecting to peripheral: " + name);
                // Scanning stops before connecting so no second result arrives during the
                // connection attempt.
                stopScan();
                logService.log(LogEventType.connectToDevice,null,null,mVendorId,null);
                // autoConnect false makes a direct LE attempt; the returned handle is kept for
                // every later GATT call, including discovery in onConnectionStateChange.
                mBluetoothGatt = mConnectedPeripheral.connectGatt(mApplicationContext, false, gattCallback,BluetoothDevice.TRANSPORT_LE);
            }
        }
    };

    @Override
    public void disconnectPeripheral(){
        Log("############# Disconnect Peripheral #############");
        // Does nothing without a GATT handle; otherwise it closes it and clears the peripheral so
        // the next scan result may connect again.
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mConnectedPeripheral = null;
        }
    }

    @Override
    public void tearDownBle(){
        Log("############# Teardown BLE #############");
        logService.log(LogEventType.bleTeardown,null,null,mVendorId,null);
        disconnectPeripheral();
        stopScan();
        // Queued log events are flushed only after the connection and scan are stopped.
        logService.processQueue();
    }

    @Override
    public void setVendorId(String vendorId){
        // Any length other than 6 or 14 leaves an empty ID, which buildCommand rejects, so no
        // frame can be built until a valid ID is set.
        mVendorId = "";
        if (vendorId.length() == 6){
            // it's just a 6 character ID
            mVendorId = vendorId;
        } else if (vendorId.length() == 14){
            // it's the whole MAC and we want the last six.
            mVendorId = vendorId.substring(8);
        } else {
            mVendorId = "";
        }
    }

    @Override
    public void unlockLock(){
        Log("*** Unlock Lock");
        logService.log(LogEventType.startOpenLock,null,null,mVendorId,null);
        // The command is recorded before the password fetch, so a scan started by cycleLock finds
        // it waiting when the descriptor write completes.
        mCurrentCommand = Command.unlock;
        cycleLock(true);
    }

    @Override
    public void lockLock(){
        Log("*** Lock Lock");
        logService.log(LogEventType.startCloseLock,null,null,mVendorId,null);
        mCurrentCommand = Command.lock;
        cycleLock(false);
    }

    /**
     * Fetches a fresh password on the calling thread, then either sends over the held peripheral
     * or starts a scan whose connection chain sends later. If the fetch returns null nothing is
     * sent, but mCurrentCommand stays set.
     */
    private void cycleLock(boolean isUnlocking){
        String newPassword = fetchPasswordFromApi();
        if (newPassword != null) {
            setUnlockCode(newPassword);
            // With a peripheral already set, sendCommand still returns without writing if
            // discovery has not yet found the write characteristic; onDescriptorWrite sends it
            // then.
            if (mConnectedPeripheral == null) {
                // no peripheral connected, so
                // we have to start the process over.
                beginScan();
            } else {
                sendCommand();
            }
        }
    }

    /**
     * Same flow as cycleLock with the status-query opcode; the answer arrives through
     * evaluateLockStateByte as a lock-state callback.
     */
    @Override
    public void checkIfUnlocked(){
        Log("Check if Unlocked");
        logService.log(LogEventType.queryLockStatus,null,null,mVendorId,null);
        // we must first get the password.
        mCurrentCommand = Command.checkLockState;
        String newPassword = fetchPasswordFromApi();
        if (newPassword != null) {
            setUnlockCode(newPassword);
            if (mConnectedPeripheral == null) {
                // no peripheral connected, so
                // we have to start the process over.
                beginScan();
            } else {
                sendCommand();
            }
        }
    }

    // endregion

    // region Setters and Unused Implementation Methods

    @Override
    public void setUnlockCode(String unlockCode){
        mUnlockCode = unlockCode;
    }

    @Override
    public void setMacAddress(String macAddress){
        // not used for b80.
    }

    @Override
    public void installLock(){
        // not used for b80.
    }

    @Override
    public void setBleMessage(String message) {
        // not used for b80.
    }

    @Override
    public void setEkey(String ekey) {
        // not used for b80.
    }

    /**
     * Each of these three setters rebuilds LogService from its new value plus the other two stored
     * ones, so once all three have run the last LogService built holds all three values.
     */
    @Override
    public void setPhoneNumber(String phoneNumber){
        logService = new LogService(mApplicationContext,mHardwareBaseUrl,"B80",phoneNumber,mToken);
        mPhoneNumber = phoneNumber;
    }

    @Override
    public void setHardwareBaseUrl(String hardwareBaseUrl){
        logService = new LogService(mApplicationContext,hardwareBaseUrl,"B80",mPhoneNumber,mToken);
        mHardwareBaseUrl = hardwareBaseUrl;
    }

    @Override
    public void setToken(String token){
        logService = new LogService(mApplicationContext,mHardwareBaseUrl,"B80",mPhoneNumber,token);
        mToken = token;
    }

    @Override
    public void setInRentalUnlockId(String inRentalUnlockId){
        // not used for b80.
    }
    //endregion

    // region BLE Helpers

    private boolean buildCommand(){
        // parameter checking
        if (mVendorId == null || mVendorId.length() == 0){
            Log("Vendor ID not set");
            return false;
        }

        if (mUnlockCode == null || mUnlockCode.length() == 0){
            Log("Unlock password not set");
            return false;
        }

        // Frame layout: 4 start bytes, 3 header bytes, 6 vendor ID bytes, the password, one
        // opcode, 7 packed-decimal time bytes, a checksum and 2 end bytes. With a six-character
        // password that is 4+3+6+6+1+7 = 27 bytes before the checksum, then 1 checksum byte and 2
        // end bytes, 30 in all.
        try {
            // build the whole thing first
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] cmdStartRange = new byte[] {(byte)0xf1, (byte)0x1f, (byte)0xff, (byte)0xff }; // fixed
            byte[] cmdStartFixed = new byte[] {0x14, 0x01, 0x16 }; //fixed
            byte[] cmdEnd = new byte[] {(byte)0xf2, (byte) '/' }; //fixed

            out.write(cmdStartRange);   // 4 byte
            out.write(cmdStartFixed);   // 3 byte
            // setVendorId leaves exactly six characters here, which fill the 6-byte slot as long
            // as each encodes to one byte.
            out.write(mVendorId.getBytes());    // 6 byte
            out.write(mUnlockCode.getBytes());
            //command
            switch (mCurrentCommand){
                case lock:
                    out.write('1');
                    break;
                case unlock:
                    out.write('0');  // 0x30
                    break;
                case checkLockState:
                    out.write('2');
                    break;
                default:
                    out.write(0x00);
                    break;
            }

            // current time
            byte[] timeStamp = getTimeBytes(); // 7 bytes
            out.write(timeStamp);

            // The checksum covers every byte written so far except the first two (0xf1 0x1f),
            // so grab that sub-byte array and calculate the checksum.
            int checksumInputLength = out.size() - 2 ;
            byte[] fullCommand = out.toByteArray();
            byte[] checksumInput = new byte[checksumInputLength];
            System.arraycopy(fullCommand, 2, checksumInput, 0, checksumInputLength);

            // Calculate Checksum
            byte checksum = (byte) calculateChecksum(checksumInput, checksumInput.length);

            out.write(checksum); // 1 byte
            out.write(cmdEnd);   // 2 byte

            byte[] bytesPayload = out.toByteArray();

            // break into two to keep beneath the 20 byte limit of a single BLE write
            if (bytesPayload.length < 21) {
                System.out.printf("Unexpected short data length: %d", bytesPayload.length);
                return false;
            }

            // The first 20 bytes go out in sendCommand and the rest, 10 bytes for the 30-byte
            // example, from onCharacteristicWrite after the first write succeeds.
            mCommandBytes1 = new byte[20];
            mCommandBytes2 = new byte[bytesPayload.length - 20];
            System.arraycopy(bytesPayload, 0, mCommandBytes1, 0, 20);
            System.arraycopy(bytesPayload, 20, mCommandBytes2, 0, mCommandBytes2.length);

        } catch (Exception e){
            // Any exception while writing the stream aborts the build and sendCommand then writes
            // nothing.
            Log(e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Two's complement of the byte sum, kept below 0xF1: a sum of 0x1234 keeps 0x34, inverts to
     * 0xCB and adds one for 0xCC; a low byte 0x05 inverts to 0xFA, becomes 0xFB, is above 0xF0 and
     * drops to 0xEB. A low byte of 0 inverts to 0xFF, becomes 0x100 and masks back to 0.
     */
    private int calculateChecksum(byte[] chk, int count) {
        // sum all the bytes
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum = sum + (chk[i] & 0x000000FF);
        }
        sum &= 0x000000FF; // only take 2 hex digits (1 byte)
        sum = ~sum & 0x000000FF; //one's complement
        sum = sum + 1; // increment by one
        sum &= 0x000000FF;

        // values above 0xF0 are lowered by 0x10
        if (sum > 0xF0) {
            sum = sum - 0x10;
        }

        return sum;
    }

    /**
     * The 14-digit local timestamp becomes 7 bytes of packed decimal, two digits per byte, most
     * significant first, using the device's default time zone.
     */
    private byte[] getTimeBytes(){
        byte[] timeStamp = new byte[7];
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        Date dateobj = new Date();
        String dateString = df.format(dateobj);

        // each pair of decimal digits becomes one byte
        byte[] tsAscii = hexStringToByteArray(dateString);
        timeStamp[0] = tsAscii[0];
        timeStamp[1] = tsAscii[1];
        timeStamp[2] = tsAscii[2];
        timeStamp[3] = tsAscii[3];
        timeStamp[4] = tsAscii[4];
        timeStamp[5] = tsAscii[5];
        timeStamp[6] = tsAscii[6];
        return  timeStamp;
    }

    /**
     * Reads each character pair as hex digits; with decimal digits only, the pair '5','9' becomes
     * 0x59, so each byte's hex form shows the two decimal digits. An even length is required,
     * since an odd one makes charAt throw on the last pair.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    // pretty-print the byte values as space-separated hex
    // instead of the default signed decimal format
    private String byteArrayToHexString(byte[] bytes) {
        // Each byte is followed by a space, including the last one.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(byteToHex(bytes[i])).append(" ");
        }
        return sb.toString();
    }

    // translate a byte's value into a 2-digit hex representation
    private String byteToHex(byte b) {
        // Masking after the shift drops sign extension, so the byte -1 prints as ff rather than a
        // negative value.
        char hexDigit[] = {
                Character.forDigit((b >> 4) & 0x0F, 16),
                Character.forDigit(b & 0x0F, 16)
        };
        return new String(hexDigit);
    }

    // evaluate first byte of 0x01 notify
    private void evaluateSuccessByte(byte success){
        // Codes 0x00 to 0x04 each raise one callback event and any other code raises none; only
        // 0x01 counts as success for the unlock log.
        Boolean result = false;
        if (success == 0x00){
            mCallback.BleLogEvent( BleEventSeverity.error, "Password error");
        } else if (success == 0x01){
            result = true;
            mCallback.BleLogEvent( BleEventSeverity.verbose, "BLE Operation successful");
        } else if (success == 0x02){
            mCallback.BleLogEvent( BleEventSeverity.error, "Lock Failure: Shackle is disconnected.");
        } else if (success == 0x03){
            mCallback.BleLogEvent( BleEventSeverity.error, "Lock Failure: Lock is damaged.");
        } else if (success == 0x04){
            mCallback.BleLogEvent( BleEventSeverity.error, "Lock Failure: Battery low.");
        }

        // only the outcome of an unlock command is logged
        if (mCurrentCommand == Command.unlock){
            logService.log(result ? LogEventType.unlockSuccess : LogEventType.unlockFailed,null,null,mVendorId,null);
        }
        // the command stays current until the lock has answered it
        mCurrentCommand = Command.none;
    }

    // evaluate second byte of 0x01 notify
    private void evaluateLockStateByte(byte stateByte){
        // discern what value those bytes represent
        if (stateByte == 0x30){
            // '0'
            logService.log(LogEventType.lockStateUnlocked,null,null,mVendorId,null);
            // Only ASCII '0' and '1' produce a lock-state callback; the log queue is flushed
            // whatever the byte.
            mCallback.BleLockState(BleLockState.unlocked);
        } else if (stateByte == 0x31){
            // '1'
            logService.log(LogEventType.lockStateLocked,null,null,mVendorId,null);
            mCallback.BleLockState(BleLockState.locked);
        }
        // anything else is not meaningful to us
        logService.processQueue();
    }

    // evaluate third byte of 0x01 notify.
    private void evaluateAlarmState(byte alarmByte){
        // ASCII '0' means no alarm and raises nothing; '1' and '2' raise error events and other
        // values are ignored.
        if (alarmByte == 0x30){
            // No Alarm
        } else if (alarmByte == 0x31){
            mCallback.BleLogEvent( BleEventSeverity.error, "Alarm - Strong Vibration");
        } else if (alarmByte == 0x32){
            mCallback.BleLogEvent( BleEventSeverity.error, "Alarm - Tampered");
        }
    }

    // get the battery number from notify 01.
    private void readBatteryLevelMillivolts(byte[] data){
        // Bytes 16 and 17 form a big-endian value in the low half of an int, so 0x0F then 0xA0
        // gives 0x0FA0 = 4000 mV; the zero high bytes keep it non-negative.
        byte[] calc = new byte[4];
        calc[0] = 0x00;
        calc[1] = 0x00;
        calc[2] = data[16];
        calc[3] = data[17];

        int r = 0;
        for (int i = 0; i < 4; i++) {
            r <<= 8;
            r |= calc[i] & 0xFF;
        }

        mCallback.BleBatteryLevel("mv", BigInteger.valueOf(r));
    }

    // endregion

    // region BLE Callback Methods

    private void sendCommand(){
        Log("sendCommand");
        // Reached both from the lock entry points and from onDescriptorWrite; it returns quietly
        // until a command is pending and discovery has found the write characteristic.
        if (mCurrentCommand == Command.none){
            return;
        }

        if (mRxCharacteristic == null){
            return;
        }

        if (buildCommand()){
            Log("Writing mCommandBytes1: " + mCommandBytes1);
            mRxCharacteristic.setValue(mCommandBytes1);
            // Log Event - Send Lock/Unlock Command via Rx Characteristic
            logService.log(LogEventType.bleWriteCharacteristic,null,null,mVendorId,null);
            mBluetoothGatt.writeCharacteristic(mRxCharacteristic);
            // Only the first part is cleared here; mCommandBytes2 stays set until
            // onCharacteristicWrite sends it.
            mCommandBytes1 = null;
        }
    }



    /**
     * Replies repeat the command header's 0x14 at index 4; subtype 0x01 carries status at 13, lock
     * state at 14, alarm at 15 and battery at 16 and 17, while subtype 0x02 carries only a status
     * code at index 7.
     */
    private void processLockStateChange(byte[] data){

        Log("processLockStateChange");

        // evaluate the report
        if (data[4] == 0x14 && data[5] == 0x01){
            // this is a response to a lock, unlock, or query command

            evaluateSuccessByte(data[13]);

            // evaluate the lock position
            evaluateLockStateByte(data[14]);

            evaluateAlarmState(data[15]);

            // get battery level
            readBatteryLevelMillivolts(data);

        } else if (data[4] == 0x14&& data[5] == 0x02){
            evaluateSuccessByte(data[7]);
        }
    }

    /**
     * The chain runs connected, service discovery, characteristic lookup, notification descriptor
     * write, first command part, second part, and then the lock's reply as a notification.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback(){

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log("OnConnectionStateChange");

            // STATE_CONNECTING  newState == 1
            // STATE_CONNECTED   newState == 2
            // STATE_DISCONNECTED newState == 0

            // if the gatt server reports the device connected
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Log event - Connected to Device
                logService.log(LogEventType.deviceConnected,null,null,mVendorId,null);

                // notify callback of connection before discovering services
                mCallback.BleConnect(gatt.getDevice());

                Log("STATE_CONNECTED");
                // Discovery is started on the stored handle, and its outcome arrives in
                // onServicesDiscovered.
                Log("Attempting to start service discovery. result:" + String.valueOf(mBluetoothGatt.discoverServices()));

                gatt.readRemoteRssi();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Log Event - Disconnect from Device
                logService.log(LogEventType.deviceDisconnected,null,null,mVendorId,null);
                // The log queue is flushed before cleanup; disconnectPeripheral then closes the
                // handle and clears the peripheral so a new scan can connect again.
                logService.processQueue();

                mCallback.BleDisconnect();
                // clean up the current connection.
                disconnectPeripheral();
                Log("&&&&&&&&&&&&&  STATE_DISCONNECTED  &&&&&&&&&&&&&");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log("onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                configureCharacteristics();
            } else {
                Log("onServicesDiscovered received: " + status);
            }
        }

        // Each failed lookup returns early with notifications off, so no command is sent on this
        // connection; found characteristics stay in fields for sendCommand and the write callback.
        public void configureCharacteristics(){
            Log("configureCharacteristics");
            BluetoothGattService service = mBluetoothGatt.getService(mServiceUUID);
            if (service == null) {
                Log("Device does not support ERL, mServiceUUID is missing");
                return;
            }
            mRxCharacteristic = service.getCharacteristic(mRxCharacteristicUuid);
            if (mRxCharacteristic == null) {
                Log("Device does not support ERL, mStateUUID is missing");
                return;
            }

            // Log Event - Located RxCharacteristic
            logService.log(LogEventType.bleFoundStateCharacteristic,null,null,mVendorId,null);

            mTxCharacteristic = service.getCharacteristic(mTxCharacteristicUuid);
            if (mTxCharacteristic == null) {
                Log("Device does not support ERL, mControlCharacteristic is missing");
                return;
            }

            // Log Event - Located TxCharacteristic
            logService.log(LogEventType.bleFoundControlCharacteristic,null,null,mVendorId,null);

            // everything is ready
            logService.log(LogEventType.bleFoundAllCharacteristics,null,null,mVendorId,null);

            // Now we have access to send and receive.
            // To receive, we need to turn on notifications from the peripheral

            // set notification "on" locally for the tx characteristic
            mBluetoothGatt.setCharacteristicNotification(mTxCharacteristic, true);
            // we also want to turn on the remote device notify

            // find the actual CCCD
            BluetoothGattDescriptor descriptor = mTxCharacteristic.getDescriptor(mCccDDescriptor);
            // choose notify over indicate
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // once the descriptor is written, onDescriptorWrite is fired.
            mBluetoothGatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,  BluetoothGattDescriptor descriptor, int status) {
            Log("onDescriptorWrite");
            // A failed descriptor write leaves the pending command unsent and mCurrentCommand
            // unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS){
                // all of our configurating has gone well and we can
                // write a lock command.
                if (mCurrentCommand != Command.none){
                    sendCommand();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

            byte[] data = characteristic.getValue();
            Log(byteArrayToHexString(data));

            // Notifications are parsed only once no second part is pending and only when exactly
            // 20 bytes long; others are logged and dropped.
            if (mCommandBytes2 == null){
                if (data != null && data.length == 20) {
                    Log(characteristic.getUuid().toString());
                    // Byte [13] ==> Success/Fail
                    // Byte [14] ==> Lock State
                    processLockStateChange(data);
                }
            }
        }

        @Override
        public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            Log("*** onCharacteristicWrite: " + status);

            // Log Event ---    Write Characteristic To Lock
            logService.log(status == BluetoothGatt.GATT_SUCCESS ? LogEventType.bleWriteCharacteristicSuccess : LogEventType.bleWriteCharacteristicFailure ,null,null,mVendorId,null);

            // Each successful write reports true, so BleLockCommandWritten(true) fires once per
            // part; the first callback sends the second part and the second finds it null.
            if (status == BluetoothGatt.GATT_SUCCESS){
                mCallback.BleLockCommandWritten(true);
                if (mCommandBytes2 != null){
                    Log("Writing mCommandBytes2: " + mCommandBytes2.toString());
                    logService.log(LogEventType.bleWriteCharacteristic,null,null,mVendorId,null);
                    mRxCharacteristic.setValue(mCommandBytes2);
                    mBluetoothGatt.writeCharacteristic(mRxCharacteristic);
                    mCommandBytes2 = null;
                }
            } else{
                // we have a failure to write to the characteristic
                // we cannot call it a failure until we get a response.
                mCallback.BleLockCommandWritten(false);
            }
        }

    };


    // END BLE Callback Methods

    private void Log(String info){
        // Prefixes each debug line with wall-clock time to the millisecond.
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss.SSS");
        String strDate = sdfDate.format(now);
        Log.d(TAG, "******* " +  strDate + " " + info);
    }

    /**
     * POSTs a JSON body holding vendor_id to the base URL plus /v7/hardware/unlock with basic
     * credentials built from phone number and token, and returns the nested password from the
     * reply. Any exception ends in a logged failure and null.
     */
    private String fetchPasswordFromApi(){

        // Log Event - Fetch Unlock Code Start
        logService.log(LogEventType.fetchUnlockCode,null,null,mVendorId,null);

        String url = mHardwareBaseUrl + "/v7/hardware/unlock";
        try {
            OkHttpClient client = new OkHttpClient.Builder().build();


            String authCode = Credentials.basic(mPhoneNumber, mToken);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("vendor_id", mVendorId);
            String jsonBody = jsonObject.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", authCode)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();
            // execute blocks the calling thread until the reply arrives; the body is parsed
            // whatever the HTTP status, and a reply lacking the nested
            // data.ble_action.cmd.message.password path throws into the catch below.
            Response response = client.newCall(request).execute();
            String responseSource = response.body().string();

            Gson gson = new Gson();
            B80PasswordPayload jsonResponse = gson.fromJson(responseSource, B80PasswordPayload.class);
            String overrideCode = jsonResponse.data.ble_action.cmd.message.password;

            Log.d(TAG, "Received password");

            // Log Event - Fetch Unlock Code Success
            logService.log(LogEventType.fetchUnlockCodeSuccess,null,null,mVendorId,null);

            return overrideCode;

        } catch (Exception e) {
            System.out.println(e);
            // Log Event - Fetch Unlock Code Failed
            Map<String, String> meta = new HashMap<>();
            // The failure reason goes into the log event's metadata under the key error.
            meta.put("error",e.getLocalizedMessage());
            logService.log(LogEventType.fetchUnlockCodeFailure,meta,null,mVendorId,null);

            return null;
        }
    }

    // endregion

}

/*
 * Drives one unlock of a single lock as a chain of steps, each started by a local broadcast. The
 * constructor registers GattUpdateReceiver and starts a connect. After that, broadcasts from
 * MisanorBLE move the flow along: a connect leads to service discovery, and a button press or
 * message-count read leads to a background HTTP request for an unlock code. That code is written
 * through fireSolenoid, and a successful write reports unlocked and asks for a disconnect. Every
 * step shares state, tryCount and allowedTries, and checkoutFailure reads them to choose between a
 * retry, a quiet teardown or an error report. tearDown nulls misanorBLE and unregisters the
 * receiver, so it has to come last.
 */
package co.misanor.movaticble.misanor;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.misanor.movaticble.BleEventSeverity;
import co.misanor.movaticble.BleLockState;
import co.misanor.movaticble.IBleControllerCallback;
import co.misanor.movaticble.services.LogEventType;
import co.misanor.movaticble.services.LogService;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MisanorCheckout {


    /**
     * Receives the unlocked lock state and error events; the same callback is also handed to
     * MisanorBLE.
     */
    private IBleControllerCallback mCallback;
    private final static String TAG = "MISANOR CHECKOUT";


    private MisanorBLE misanorBLE;
    private BluetoothDevice device;
    private String deviceMac;
    private Context context;
    private String phoneNumber;
    private String authToken;
    private String inRentalUnlockId;
    private String unlockCode;
    /**
     * allowedTries and tryCount form the retry budget for the current step: setState resets
     * tryCount to 1, and checkoutFailure retries only while tryCount is below allowedTries.
     */
    private int allowedTries;
    private int tryCount;
    /**
     * The step most recently entered; checkoutFailure uses it to pick what to retry and whether a
     * failure is the expected end.
     */
    private STATE state;
    LogService logService;
    String mHardwareBaseUrl;
    /**
     * When true, the checkout still connects, but a button press or message-count read does not
     * request an unlock code.
     */
    private boolean forPinState = false;

    private final static int DEFAULT_TIMEOUT = 10000;
    private final static int FIRE_SOLENOID_TIMEOUT = 15000;
    private final static int BIKE_RELEASED_TIMEOUT = 4000;


    /**
     * Created in the constructor and unregistered in tearDown; all BLE progress reaches this class
     * through it.
     */
    private final BroadcastReceiver mGattUpdateReceiver;

    public enum CHECKOUT_UI {
        Connecting,
        Countdown,
        Success
    }

    public enum CHECKOUT_FAILURES {
        TimeOut,
        Disconnect,
        FailedToDiscoverServices,
        WriteFail,
        DescriptorWriteFail,
        API_FAILURE
    }

    /**
     * Steps in the order the step methods enter them; each setState call also restarts the retry
     * budget.
     */
    public enum STATE {
        Stop_Scanning,
        Connecting,
        Connected,
        ServicesDiscovered,
        BTNNotificationsSet ,
        ApiSuccessful,
        SolenoidFired,
        BikeReleased
    }


    public MisanorCheckout(final String deviceMac, final String unlockCode, IBleControllerCallback callback, Context context, String phoneNumber,
                           String authToken, String inRentalUnlockId, boolean forPinState, LogService logService, String hardwareBaseUrl) {
        this.logService = logService;
        this.mHardwareBaseUrl = hardwareBaseUrl;
        this.mGattUpdateReceiver = new GattUpdateReceiver();
        this.deviceMac = deviceMac;
        this.phoneNumber = phoneNumber;
        this.authToken = authToken;
        this. mCallback = callback;
        this.context = context;
        this.inRentalUnlockId = inRentalUnlockId;
        this.unlockCode = unlockCode;
        this.forPinState = forPinState;
        // Register for local BLE event broadcasts
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver,
                makeGattUpdateIntentFilter());

        // Sent after registering, so this object's own receiver also gets STOP_SCANNING and logs a
        // stopScan event; LocalBroadcastManager delivers it later on the main thread, not during
        // this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MisanorImplementation.STOP_SCANNING));

        this.setState(STATE.Stop_Scanning, 1, DEFAULT_TIMEOUT);

        // From here until tearDown, a non-null misanorBLE is what marks this checkout as still
        // running.
        this.misanorBLE = new MisanorBLE(context, forPinState, callback, logService);
        // The scanner matched the MAC without regard to case, so it is upper-cased before the
        // device lookup.
        this.device = misanorBLE.getDeviceFromString(deviceMac.toUpperCase());
        connect();
    }


    /**
     * This and the other step methods do nothing once tearDown has nulled misanorBLE, so
     * broadcasts that arrive late are ignored.
     */
    private void connect() {
        Log.d(TAG, "Connecting to device: " + this.deviceMac);
        if (this.misanorBLE != null) {
            misanorBLE.connectToBluetoothDevice(device);
            // The only step given two tries: a first failure while Connecting closes and
            // reconnects once, and a second failure ends the checkout.
            this.setState(STATE.Connecting, 2, 20000);
        }
    }

    private void discoverServices() {
        Log.d(TAG, "Discover services on device: " + this.deviceMac);
        if (this.misanorBLE != null) {
            // The state is set before the call, so a discovery failure broadcast is judged against
            // Connected.
            this.setState(STATE.Connected, 1, 20000);
            misanorBLE.discoverServices();
        }
    }

    private void setNotifications() {
        Log.d(TAG, "Set notifications on device: " + this.deviceMac);
        if (this.misanorBLE != null) {
            this.setState(STATE.ServicesDiscovered, 1, 20000);
            misanorBLE.setupBTNNotifications();
        }
    }

    /**
     * The HTTP call blocks, so it runs on a new thread rather than on the thread that delivers
     * broadcasts.
     */
    private void fetchUnlockCodeFromApi(int messageCount) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchUnlockCodeAndUnlock(messageCount);
            }
        });
        thread.start();
    }

    /**
     * Any failure here, a network error, an unparsable body or a null anywhere in the nested path
     * to the code, is logged and ends the checkout as an API_FAILURE.
     */
    private void fetchUnlockCodeAndUnlock (int messageCount) {


        logService.log(LogEventType.fetchUnlockCode, null, deviceMac, null, null);
        String url = mHardwareBaseUrl + "/v7/hardware/unlock";

        try {

            OkHttpClient client = new OkHttpClient.Builder().build();
            // Produces a Basic Authorization header, with the phone number as user and the token
            // as password.
            String credentials = Credentials.basic(this.phoneNumber, this.authToken);

            // With message count 5, the body ends in "message_count": 5}; the count comes from the
            // broadcast extra and falls back to 0 when that extra is absent.
            String jsonBody = "{\"mac\":  \"" + this.deviceMac + "\", \"message_count\": " + messageCount + "}";
            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, jsonBody);

            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", credentials)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            // The body is read whatever the status; a reply without the nested unlock code fails
            // at the field access below and lands in the catch.
            Response response = client.newCall(request).execute();

            String result = response.body().string();
            Log.d(TAG, "Unlock code response received");
            MisanorUnlockCodePayload misanorUnlockCodePayload = new Gson().fromJson(result, MisanorUnlockCodePayload.class);

            // This path must match the nested classes under MisanorUnlockCodePayload; if any level
            // is missing, a NullPointerException is thrown and caught below.
            String unlockCode = misanorUnlockCodePayload.data.ble_action.cmd.message.unlockCode;

            Log.d(TAG, "Received password");

            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("unlockCode", unlockCode);

            logService.log(LogEventType.fetchUnlockCodeSuccess, dataMap, deviceMac, null, null);
            // Writes the code just fetched, not the unlockCode field given to the constructor.
            this.fireSolenoid(unlockCode);


        } catch (Exception e) {

            System.out.println(e);
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("error",  e.getLocalizedMessage());
            logService.log(LogEventType.fetchUnlockCodeFailure, dataMap, deviceMac, null, null);
            // Passes the exception text along, so checkoutFailure sees API_FAILURE with that
            // message.
            checkoutFailure(CHECKOUT_FAILURES.API_FAILURE, e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized because it is called from the API worker thread and also from checkoutFailure;
     * after tearDown it only logs.
     */
    public synchronized void fireSolenoid(String unlockCode) {

        Log.d(TAG, "Firing solenoid on device: " + this.deviceMac);
        if (this.misanorBLE != null) {
            // ApiSuccessful is entered before the write, so an AES_WRITE_FAILED broadcast is
            // judged against it.
            this.setState(STATE.ApiSuccessful, 1, FIRE_SOLENOID_TIMEOUT);
            Log.d("BLE LOCK *MISANOR*", "Unlocking device: " + this.deviceMac);
            misanorBLE.fireSolenoid(unlockCode);
        } else {
            Log.e(TAG, "Device is null so could not fire solenoid: " + this.deviceMac);
        }
    }

    /**
     * Reports unlocked as soon as the code write succeeds; the receiver calls bikeReleased right
     * after this.
     */
    private void solenoidFired() {
        Log.d(TAG, "Solenoid fired callback: " + this.deviceMac);
        if ( this.misanorBLE != null) {
            this.setState(STATE.SolenoidFired, 1, DEFAULT_TIMEOUT);
            Log.d(TAG, "Solenoid fired going to checkout: " + this.deviceMac);
            logService.log(LogEventType.unlockSuccess, null, deviceMac, null, null);
            mCallback.BleLockState(BleLockState.unlocked);
        } else {
            Log.e(TAG, "MisanorBLE null in solenoidFired() callback: " + this.deviceMac);
        }

    }


    /**
     * Reports unlocked again, enters BikeReleased and asks for a disconnect; checkoutFailure then
     * treats the Disconnect broadcast that follows as the normal end and tears down.
     */
    private void bikeReleased() {

        if (this.misanorBLE != null) {
            Log.d(TAG, "Solenoid fired going to checkout: " + this.deviceMac);
            this.setState(STATE.BikeReleased, 1, BIKE_RELEASED_TIMEOUT);
            mCallback.BleLockState(BleLockState.unlocked);
            misanorBLE.disconnect();
            logService.log(LogEventType.lockStateUnlocked, null, deviceMac, null, null);
        } else {
            Log.d(TAG, "MisanorBLE null in bikeReleased() callback: " + this.deviceMac);
        }

    }

    /**
     * Every step starts again at try 1 of the allowedTries given here.
     */
    public void setState(STATE state, int allowedTries, int timeOut) {
        this.tryCount = 1;
        this.allowedTries = allowedTries;
        this.state = state;
    }

    /**
     * After this, misanorBLE is null, which makes checkoutFailure and every step method return
     * without acting.
     */
    public synchronized void tearDown() {
        logService.log(LogEventType.bleTeardown, null, deviceMac, null, null);

        Log.e(TAG, "TEARING DOWN");
        if (this.misanorBLE != null) {
            misanorBLE.close();
        }

        this.misanorBLE = null;

        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.mGattUpdateReceiver);
    }

    /**
     * The order of checks matters. A TimeOut or the disconnect that bikeReleased asks for after
     * BikeReleased ends quietly, and a TimeOut after SolenoidFired counts as a release. Only then
     * does the retry budget apply.
     */
    public synchronized void checkoutFailure(CHECKOUT_FAILURES failureType, String failureMessage) {

        if (this.misanorBLE == null)  {
            return;
        }

        if((failureType == CHECKOUT_FAILURES.TimeOut || failureType == CHECKOUT_FAILURES.Disconnect) && (state == STATE.BikeReleased )) {
            this.tearDown();
            return;
        }

        // Disconnects, and any failure once SolenoidFired is reached, are not logged as errors.
        if(failureType != CHECKOUT_FAILURES.Disconnect && (this.state != STATE.SolenoidFired )) {
            Log.e(TAG, "CHECKOUT FAILURE: " + failureType + "STATE: " + this.state + "\n\n MAC: " + deviceMac);
        }

        if(failureType == CHECKOUT_FAILURES.TimeOut && (this.state == STATE.SolenoidFired )) {
            this.bikeReleased();
            Log.e(TAG, "BTN release not captured" + "\n\n MAC: " + deviceMac);
            return;
        }

        // Worked through with connect's budget of 2: on the first failure tryCount is 1, which is
        // below 2, so a retry runs; the retry's setState makes the budget 1 of 1, so the next
        // failure lands here. Every other step gets one try, so its first failure lands here.
        if (this.tryCount >= this.allowedTries) {
            this.tearDown();
            // failureMessage is sent as given, which is null for every failure the receiver
            // raises.
            mCallback.BleLogEvent(BleEventSeverity.error, failureMessage);
            return;
        } else {
            this.tryCount++;
            //TRY THE PREVIOUS STATE AGAIN
            Log.e(TAG, "RETRY");

            switch (this.state) {
                case Connecting:
                    // The old connection is closed before reconnecting; setState then lowers the
                    // budget to one try, so this reconnect is the last attempt.
                    this.misanorBLE.close();
                    this.setState(STATE.Connecting, 1, 20000);
                    if (this.misanorBLE != null) {
                        misanorBLE.connectToBluetoothDevice(device);
                    }
                    break;
                case Connected:
                    discoverServices();
                    break;
                case ServicesDiscovered:
                    setNotifications();
                    break;
                case BTNNotificationsSet:
                    break;
                case ApiSuccessful:

                    Log.d(TAG, "ApiSuccessful");

                    this.fireSolenoid(this.unlockCode);

                    break;
                case SolenoidFired:
                    this.bikeReleased();
                    break;
                default:
                    //??? This case should never occur
                    Log.e(TAG, "This should not occur");
                    this.tearDown();

                    // tearDown has already run, so checkoutFailed only maps the failure to a user
                    // message.
                    checkoutFailed(failureType, this.state, failureMessage);
                    break;
            }
        }
    }


    /**
     * LocalBroadcastManager delivers on the main thread; each action maps to one step or to one
     * failure type.
     */
    class GattUpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "RECEIVED - BLE " + action);

            switch (action) {

                // A successful descriptor write needs no step; the flow waits for a button or
                // message-count broadcast.
                case MisanorBLE.DESCRIPTOR_WROTE:


                    break;


                case MisanorBLE.DESCRIPTOR_WROTE_FAILED:
                    checkoutFailure(CHECKOUT_FAILURES.DescriptorWriteFail, null);
                    break;


                // A message-count read follows the same path as a button press; if the
                // messageCount extra is missing, 0 is sent.
                case MisanorBLE.BTN_PRESSED:
                case "com.a2bbikeshare.userapp.MisanorBLE.MESSAGE_COUNT_READ":
                    Log.d("MESSAGE COUNT: ", "MESSAGE COUNT CHECKOUT API CALL");
                    int messageCountValue = intent.getIntExtra("messageCount", 0);
                    if(!forPinState) {
                        fetchUnlockCodeFromApi(messageCountValue);
                    }
                    break;

                // A successful service discovery starts nothing here either; the next step waits
                // for the button or message-count broadcast.
                case MisanorBLE.ACTION_GATT_DISCOVERED_SERVICES:
                    break;
                case MisanorImplementation.STOP_SCANNING:
                    logService.log(LogEventType.stopScan, null, deviceMac, null, null);
                    break;


                case MisanorBLE.ACTION_GATT_DISCOVERED_SERVICES_FAILED:
                    checkoutFailure(CHECKOUT_FAILURES.FailedToDiscoverServices, null);
                    break;
                case MisanorBLE.BTN_RELEASED:
                    bikeReleased();
                    break;
                // A write success runs both completion steps in turn, which ends in a disconnect
                // request.
                case MisanorBLE.AES_WRITE_SUCCESS:
                    logService.log(LogEventType.bleWriteCharacteristicSuccess, null, deviceMac, null, null);

                    solenoidFired();
                    bikeReleased();
                    break;
                case MisanorBLE.AES_WRITE_FAILED:
                    logService.log(LogEventType.bleWriteCharacteristicFailure, null, deviceMac, null, null);

                    checkoutFailure(CHECKOUT_FAILURES.WriteFail, null);
                    break;
                case MisanorBLE.ACTION_GATT_CONNECTED:
                    logService.log(LogEventType.deviceConnected, null, deviceMac, null, null);
                    discoverServices();
                    break;
                // Expected after bikeReleased, where checkoutFailure turns it into a teardown; at
                // any other state it counts as a failure.
                case MisanorBLE.ACTION_GATT_DISCONNECTED:
                    logService.log(LogEventType.deviceDisconnected, null, deviceMac, null, null);
                    checkoutFailure(CHECKOUT_FAILURES.Disconnect, null);
                    break;

            }
            // Flushes queued log events after every broadcast, whether or not the action matched.
            logService.processQueue();
        }
    }

    /**
     * Must list every action the switch handles, or that step is never reached.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MisanorBLE.ACTION_GATT_CONNECTED);
        intentFilter.addAction(MisanorBLE.ACTION_GATT_DISCONNECTED);

        intentFilter.addAction(MisanorBLE.ACTION_GATT_DISCOVERED_SERVICES);
        intentFilter.addAction(MisanorBLE.ACTION_GATT_DISCOVERED_SERVICES_FAILED);

        intentFilter.addAction(MisanorBLE.DESCRIPTOR_WROTE);
        intentFilter.addAction(MisanorBLE.DESCRIPTOR_WROTE_FAILED);

        intentFilter.addAction(MisanorBLE.BTN_PRESSED);
        intentFilter.addAction(MisanorBLE.BTN_RELEASED);

        intentFilter.addAction(MisanorBLE.AES_WRITE_FAILED);
        intentFilter.addAction(MisanorBLE.AES_WRITE_SUCCESS);

        intentFilter.addAction(MisanorImplementation.STOP_SCANNING);
        //message counts
        intentFilter.addAction("com.a2bbikeshare.userapp.MisanorBLE.MESSAGE_COUNT_READ");

        return intentFilter;
    }



    /**
     * Maps a failure to the text sent to the callback. API_FAILURE passes the exception message
     * through, and a TimeOut at BTNNotificationsSet is blamed on the server connection. The other
     * Bluetooth failures share one reset message.
     */
    private void checkoutFailed(CHECKOUT_FAILURES failureType, STATE state, String failureMessage) {

        String message ="";

        switch (failureType) {
            case TimeOut:
                //Failure at various stages
                message = state != STATE.BTNNotificationsSet ? "Bluetooth error. Please reset bluetooth and try again." :
                        "Unable to connect to server. Please check your connection.";
                break;
            case Disconnect:
                //Unexpectedly disconnected
                message = "Bluetooth error. Please reset bluetooth and try again.";
                break;
            case FailedToDiscoverServices:
                message = "Bluetooth error. Please reset bluetooth and try again.";
                break;
            case WriteFail:
                message = "Bluetooth error. Please reset bluetooth and try again.";
                //Failed to write AES code
                break;
            case DescriptorWriteFail:
                message = "Bluetooth error. Please reset bluetooth and try again.";
                break;
            case API_FAILURE:
                message = failureMessage;
                break;
            default:
                message = "Error unlocking.";
                break;
        }
        mCallback.BleLogEvent(BleEventSeverity.error, message);
    }

}

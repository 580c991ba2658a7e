/*
 * Queues BLE log events as JSON files in the app cache directory and later posts them in batches.
 * log builds a LogPayload, stamps it with a UTC time and the next sequence number, and writes it
 * to a file named by a random UUID with the .logfile suffix. processQueue runs collectAndSendLogs
 * on a new thread, which reads every such file into a LogEvent, posts them together with basic
 * auth, and deletes the files only after a 2xx reply. A one-permit semaphore keeps runs from
 * overlapping, so a second run waits and then sees only the files the first left behind.
 */
package co.misanor.movaticble.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogService {

    private String TAG = "LogService";

    private Context context;

    /**
     * Prefix for the log endpoint; collectAndSendLogs appends /v7/hardware/ble/log to it, so a
     * trailing slash here would give a doubled slash in the URL.
     */
    private String baseUrl;
    private String handler;
    /**
     * phoneNumber and token are the user name and password of the Basic Authorization header on
     * each post.
     */
    private String phoneNumber;
    private String token;

    /**
     * Per-instance counter, not stored anywhere else; it starts at 0 so the first logged event
     * gets 1, restarts with each new LogService, and as a Java int wraps to negative past
     * Integer.MAX_VALUE.
     */
    private int sequence;
    /**
     * One permit with fair ordering: each collectAndSendLogs run holds it from listing the files
     * until after the deletes, so a waiting run lists the directory only once the earlier run has
     * finished.
     */
    private final Semaphore webPostSemaphore = new Semaphore(1, true);

    /**
     * Stores the settings only; nothing is read or sent until log or processQueue is called.
     */
    public LogService(Context context, String apiUrl, String handler, String phoneNumber, String token) {
        this.context = context;
        this.baseUrl = apiUrl;
        this.handler = handler;
        this.phoneNumber = phoneNumber;
        this.token = token;
    }

    /**
     * Write a log event as a file into the cache directory queue
     * @return true if the file was written, false otherwise
     */
    public Boolean log(LogEventType type,
                       Map<String,String> message,
                       String mac,
                       String vendorId,
                       String vendorSerialNumber) {
        LogPayload payload = new LogPayload();
        payload.handler = this.handler;
        // eventDescription throws NullPointerException for a null type, and since this is outside
        // the try, log throws instead of returning false.
        payload.type = this.eventDescription(type);
        payload.mac = mac;
        payload.vendorId = vendorId;
        payload.vendorSerialNumber = vendorSerialNumber;
        payload.message = message;

        // H and m are not padded and SSSS pads milliseconds to four digits, so 9 h 5 min 7 s 123
        // ms prints as 9:5:07.0123.
        SimpleDateFormat formatter = new SimpleDateFormat("y-MM-dd H:m:ss.SSSS");
        // UTC keeps times from devices in different zones comparable.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        payload.created = formatter.format(new Date());
        payload.sequence = ++this.sequence;
        // The random name keeps files from colliding, and the .logfile suffix is the filter
        // collectAndSendLogs uses to find them, so the two must match.
        String filename = UUID.randomUUID().toString() + ".logfile";
        String logString = new GsonBuilder().disableHtmlEscaping().create().toJson(payload);
        Log.d(TAG, logString);
        try {
            File cacheDirectory = this.context.getCacheDir();
            File logFile = new File(cacheDirectory, filename);
            FileOutputStream outputStream = new FileOutputStream(logFile);
            // getBytes uses the default charset, as does the reader in collectAndSendLogs, so both
            // sides agree.
            outputStream.write(logString.getBytes());
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            // Any failure, such as the cache directory being unwritable, ends here; a file left
            // partly written fails to parse later and is skipped.
            Log.d(TAG, e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Process items in the filesystem queue
     */
    public void processQueue(){
        // OkHttp's execute blocks and Android forbids network calls on the main thread, so the
        // work runs on a new thread and processQueue returns at once; each call starts its own
        // thread and the semaphore queues them.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                collectAndSendLogs();
            }
        });
        thread.start();
    }

    /**
     * Collect all of the logfiles that have been queued up on the filesystem
     * and post them to the log endpoint
     */
    private void collectAndSendLogs(){
        try {
            Log.d(TAG, "Acquiring post semaphore");
            // Blocks until any other run has released; every exit path below, including the catch,
            // releases the permit.
            this.webPostSemaphore.acquire();
            Log.d(TAG, "Acquired post semaphore");
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            ArrayList<File> files = new ArrayList<>();
            ArrayList<LogEvent> events = new ArrayList<>();

            // Collect all log files into a list
            File directory = this.context.getCacheDir();
            // listFiles returns null if the cache directory cannot be read; the loop then throws
            // and the outer catch releases the permit, leaving the files for another run.
            File[] allFiles = directory.listFiles();
            for (int i = 0; i < allFiles.length; i++) {
                String fileName = allFiles[i].getName();
                if (fileName.endsWith(".logfile")) {
                    Log.d(TAG, "Adding file to queue: " + fileName);
                    // Opening is outside the inner try, so a file that cannot be opened ends the
                    // whole run through the outer catch rather than being skipped.
                    FileInputStream inputStream = new FileInputStream(allFiles[i]);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    // A file that is empty or does not parse, such as one still being written, is
                    // left out of this batch and stays for a later one.
                    try {
                        // Gson returns null for an empty file, so it is the LogEvent constructor's
                        // NullPointerException that lands in the catch below.
                        LogPayload logPayload = gson.fromJson(reader, LogPayload.class);
                        events.add(new LogEvent(logPayload));
                        // The file is recorded only after its event is built, so files holds
                        // exactly the files whose events are in this batch, and only those are
                        // deleted.
                        files.add(allFiles[i]);
                    } catch (Exception e) {
                        Log.d(TAG, "Skipping unreadable file: " + fileName);
                    } finally {
                        reader.close();
                    }
                }
            }
            // An empty batch skips the network call and just releases the permit.
            if(!events.isEmpty()) {
                // Body is {"logs":[...]} with each LogEvent's fields as keys; Gson omits null
                // fields, such as a null message, by default.
                Map map = new HashMap<String, ArrayList<LogEvent>>();
                map.put("logs", events);
                String jsonLogs = gson.toJson(map);

                OkHttpClient client = new OkHttpClient.Builder().build();
                String finalurl = this.baseUrl+"/v7/hardware/ble/log";
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonLogs);
                String credentials = Credentials.basic(this.phoneNumber, this.token);
                Request request = new Request.Builder()
                        .url(finalurl)
                        .header("Authorization", credentials)
                        .header("Content-Type", "application/json")
                        .post(body)
                        .build();
                // execute blocks until the reply; a network failure throws into the outer catch,
                // which leaves every file for the next run.
                Response response = client.newCall(request).execute();
                Log.d(TAG, "LogService.processQueue status code: " + response.code());

                // isSuccessful means a 2xx code; files written after the listing are not in files,
                // so they wait for a later run.
                if (response.isSuccessful()) {
                    Log.d(TAG, "Deleting files successfully posted.");
                    for (int i = 0; i < files.size(); i++) {
                        File file = files.get(i);
                        Log.d(TAG, "Deleting file: " + file.getName());
                        // The result of delete is not checked; a file that stays is read and
                        // posted again by a later run.
                        file.delete();
                    }
                } else {
                    // These files, with any new ones, go out again on the next processQueue call.
                    Log.d(TAG, "POST failed, leaving files in place");
                }
                response.close();
                Log.d(TAG, "Releasing post semaphore");
                this.webPostSemaphore.release();
            } else {
                this.webPostSemaphore.release();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            this.webPostSemaphore.release();
        }
    }

    /**
     * Human-readable representation of the event type
     * @param type Event type
     * @return String representation of the event
     */
    private String eventDescription(LogEventType type){
        // Each LogEventType constant has a case below, so these strings are exactly what the
        // server receives as the type; changing one changes the posted text.
        String eventDescription = null;
        switch(type){
            case startScan:
                eventDescription = "Start Scan";
                break;
            case stopScan:
                eventDescription = "Stop Scan";
                break;
            case startOpenLock:
                eventDescription = "Start Open Lock";
                break;
            case startCloseLock:
                eventDescription = "Start Close Lock";
                break;
            case queryLockStatus:
                eventDescription = "Query Lock Status";
                break;
            case startInstallLock:
                eventDescription = "Start Install Lock";
                break;
            case unlockSuccess:
                eventDescription = "Unlock Success";
                break;
            case unlockFailed:
                eventDescription = "Unlock Failure";
                break;
            case reportVoltage:
                eventDescription = "Report Voltage";
                break;
            case reportVersion:
                eventDescription = "Report Version";
                break;
            case fetchUnlockCode:
                eventDescription = "Begin Fetch Unlock Code";
                break;
            case fetchUnlockCodeSuccess:
                eventDescription = "Success Fetch Unlock Code";
                break;
            case fetchUnlockCodeFailure:
                eventDescription = "Failure Fetch Unlock Code";
                break;
            case timeout:
                eventDescription = "BLE Timeout";
                break;
            case deviceDiscovered:
                eventDescription = "Device Discovered";
                break;
            case connectToDevice:
                eventDescription = "Connect to Device";
                break;
            case deviceConnected:
                eventDescription = "Device Connected";
                break;
            case deviceDisconnected:
                eventDescription = "Device Disconnected";
                break;
            case deviceConfigured:
                eventDescription = "Device Configured";
                break;
            case lockStateLocked:
                eventDescription = "Lock is locked";
                break;
            case lockStateLocking:
                eventDescription = "Lock is locking";
                break;
            case lockStateUnlocking:
                eventDescription = "Lock is unlocking";
                break;
            case lockStateUnlocked:
                eventDescription = "Lock is unlocked";
                break;
            case pluginStateLocked:
                eventDescription = "Plugin is locked";
                break;
            case pluginStateInserted:
                eventDescription = "Plugin is inserted";
                break;
            case pluginStateNotInserted:
                eventDescription = "Plugin is not inserted";
                break;
            case unsupportedLockState:
                eventDescription = "Unsupported lock state";
                break;
            case unsupportedPluginState:
                eventDescription = "Unsupported plugin state";
                break;
            case bleTeardown:
                eventDescription = "BLE Teardown";
                break;
            case blePowerOn:
                eventDescription = "BLE Power On";
                break;
            case blePowerOff:
                eventDescription = "BLE Power Off";
                break;
            case bleReset:
                eventDescription = "BLE Reset";
                break;
            case bleStateSyncing:
                eventDescription = "BLE State Syncing";
                break;
            case bleUnauthorized:
                eventDescription = "BLE Unauthorized";
                break;
            case bleUnsupported:
                eventDescription = "BLE Unsupported";
                break;
            case bleStateUnknown:
                eventDescription = "BLE Unknown State";
                break;
            case bleFoundControlCharacteristic:
                eventDescription = "Control characteristic found";
                break;
            case bleFoundStateCharacteristic:
                eventDescription = "State characteristic found";
                break;
            case bleStateCharacteristicUpdated:
                eventDescription = "State characteristic updated";
                break;
            case bleFoundAllCharacteristics:
                eventDescription = "Found all characteristics";
                break;
            case bleWriteCharacteristic:
                eventDescription = "Write BLE Characteristic";
                break;
            case bleWriteCharacteristicSuccess:
                eventDescription = "BLE Characteristic Write Success";
                break;
            case bleWriteCharacteristicFailure:
                eventDescription = "BLE Characteristic Write Failure";
                break;
            case bleReadCharacteristic:
                eventDescription = "Read BLE Characteristic";
                break;
            case solenoidStateChange:
                eventDescription = "Solonoid State Changed";
                break;
            case solenoidStateRead:
                eventDescription = "Solonoid State Read";
                break;
            case messageCountRead:
                eventDescription = "Message Counter Read";
                break;
            case macAddressRead:
                eventDescription = "MAC Address Read";
                break;
            case updateState:
                eventDescription = "Update State";
                break;
            case receivedKeys:
                eventDescription = "Received Keys";
                break;
            case keyDecodeError:
                eventDescription = "Unable to decode eKey segment";
                break;
            case receivedDeviceKey:
                eventDescription = "Received Device Encryption Key";
                break;
            case buttonPressed:
                eventDescription = "Button Pressed";
                break;
            case buttonReleased:
                eventDescription = "Button Released";
                break;
            // Reached only by a constant with no case above; no current constant does.
            default:
                eventDescription = "UNKNOWN EVENT TYPE";
        }
        return eventDescription;
    }

}

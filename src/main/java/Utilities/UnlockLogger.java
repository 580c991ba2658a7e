/*
 * Collects diagnostics for one unlock attempt and posts them as a JSON report. The clock starts
 * when the object is built, and startLogging clears logcat. During the attempt, deviceScanned
 * records when the target MAC appears and which MACs were seen, while setRSSI and setVoltage store
 * the latest readings. sendReport then dumps logcat, strips non-printable characters from each
 * line and posts everything asynchronously to "rental/unlock/log/<id>" under the stored base URL,
 * with Basic authentication made of the phone number and token.
 */
package Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockLogger {
    /**
     * Set once in the constructor; both timing figures in the report are measured from it.
     */
    private long startTime;
    public static final String TAG = "UnlockLogger";
    private ArrayList<String> logLines;
    /**
     * Holds milliseconds from construction to the latest sighting of the target, not seconds; it
     * stays 0 if the target is never seen.
     */
    private long secondsToScan = 0;
    private int voltage = 0;
    private int RSSI = 0;
    private boolean deviceSeen = false;
    private String inRentalUnlockId;
    private String macAddress;
    private String authToken;
    private String vendor;
    private String phoneNumber;
    private Context context;

    /**
     * Distinct MAC strings in first-seen order, compared case-sensitively.
     */
    private ArrayList<String> observedDevices;

    public UnlockLogger(String inRentalUnlockId, String mac, String authToken, String phoneNumber, String vendor, Context context) {
        this.inRentalUnlockId = inRentalUnlockId;
        this.macAddress = mac;
        this.authToken = authToken;
        this.vendor = vendor;
        this.phoneNumber = phoneNumber;
        this.context = context;
        this.observedDevices = new ArrayList<>();
        startTime = System.currentTimeMillis();
    }


    /**
     * Unlike MisanorRestClient.getAbsoluteUrl, this adds no slash. It relies on the default, and
     * on values written by UrlModule.setUrl, already ending in "/".
     */
    private String getUrl() {
        final String PREFS_NAME = "Misanor_Settings";
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String url = sp.getString("url","https://api.service.example/user/v3/");
        return url;
    }
    public void deviceScanned(String mac, int RSSI, String data) {
        // Matching ignores case. Every sighting overwrites the timing, so sightings at 1200 ms and
        // 3400 ms leave 3400, not the first.
        if (this.macAddress.equalsIgnoreCase(mac)) {

            this.secondsToScan = System.currentTimeMillis() - startTime;
            this.deviceSeen = true;
        }
        // Because contains is case-sensitive, "aa:bb" and "AA:BB" are both kept.
        if (!this.observedDevices.contains(mac)) {
            this.observedDevices.add(mac);
        }
        sendDeviceScan(mac,RSSI,data);

    }

    public void setRSSI(int RSSI) {
        Log.d(TAG, "SET RSSI " + RSSI);
        this.RSSI = RSSI;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    private void sendDeviceScan(String mac, int RSSI, String data) {

        JSONObject scanned_device = new JSONObject();
        try {
            scanned_device.put("macAddress", mac);
            scanned_device.put("RSSI", RSSI);
            scanned_device.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static String cleanTextContent(String text) {
        // strips off all non-ASCII characters
        text = text.replaceAll("[^\\x00-\\x7F]", "");

        // erases all the ASCII control characters
        text = text.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");

        // removes non-printable characters from Unicode
        text = text.replaceAll("\\p{C}", "");

        return text.trim();
    }

    public void sendReport(boolean success, String errorMessage) {
        Log.d("LOGGER", "SENDING REPORT");

        ArrayList<String> log = stopLogging();
        // Unlock time is the total elapsed time minus the scan time. A report at 5000 ms with the
        // target seen at 1500 ms gives 3500. A failed attempt gives 0, and if the target was never
        // seen the whole elapsed time counts.
        long secondsToUnlock = success ? System.currentTimeMillis() - this.startTime -this.secondsToScan : 0;

        JsonArray programmatic_log_array = new JsonArray();
        for (String s : log) {
            programmatic_log_array.add(cleanTextContent(s));
        }

        JSONObject log_json = new JSONObject();
        try {
            log_json.put("mac", macAddress);
            log_json.put("native_log", programmatic_log_array);
            log_json.put("lock_observed", this.deviceSeen);
            log_json.put("success", success);
            log_json.put("message", errorMessage);
            log_json.put("secondsToUnlock", secondsToUnlock);
            log_json.put("secondsToScan", this.secondsToScan);
            log_json.put("voltage", this.voltage);
            log_json.put("RSSI", this.RSSI);

        } catch (JSONException e) {
            Log.d("JSON ERROR", "SEND ERROR REPORT JSON CREATION FAILED: " + e);
        }


        // The thread-pool executor lets this post run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new SecurePostLoggingInfo(getUrl() + "rental/unlock/log/"+inRentalUnlockId,log_json,phoneNumber, authToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    public void startLogging() {
        Log.d("LOGGER", "START LOGGING");
        try {
            // Clearing the buffer means the later "logcat -d" dump holds only lines from this
            // attempt; if the command fails, the error is ignored and older lines stay in the
            // dump.
            new ProcessBuilder().command("logcat","-c").redirectErrorStream(true).start();
        } catch (IOException e) {
        }

    }

    private ArrayList<String> stopLogging() {

        // A fresh list on each call. "-d" makes logcat exit after dumping, so readLine reaches end
        // of stream. On IOException the lines read so far are returned.
        logLines = new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                logLines.add(line);
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
        }

        return logLines;
    }

    /**
     * Builds a JSON-style array by hand, wrapping each MAC in quotes as-is: two devices give
     * ["A","B"], and none gives "[]".
     */
    public String getObservedDeviceArrayString() {
        String[] mStringArray = new String[this.observedDevices.size()];
        mStringArray = this.observedDevices.toArray(mStringArray);

        String result = "[";
        for(int i = 0; i < mStringArray.length; i++)
        {
            result += "\"" + mStringArray[i] + "\"" + ",";
        }

        // Drops the trailing comma, which is only present when at least one entry was added.
        if(mStringArray.length > 0)
            result = result.substring(0, result.length()-1);

        result += "]";

        Log.d(TAG, "SENDING DEVICES " + result);

        return result;

    }


    /**
     * Inner class that posts one JSON object on a background thread and does not read the
     * response.
     */
    private class SecurePostLoggingInfo extends AsyncTask<Void, Integer, Void> {

        private final String phoneNumber;
        private String token;
        private JSONObject jsonObjectToPost;
        private JSONObject jsonObjectToReturn;
        int responseCode = -1;
        String url;

        public SecurePostLoggingInfo (String url, JSONObject jsonObjectToPost, String phoneNumber, String token) {
            Log.d("SecurePost", "Constructed");
            this.phoneNumber = phoneNumber;
            this.token = token;
            this.jsonObjectToPost = jsonObjectToPost;
            this.url = url;
            jsonObjectToReturn = new JSONObject();

            try {
                // Pretty-printed with an indent of 4 for the log only; the request body uses the
                // compact form.
                Log.d(TAG,  jsonObjectToPost.toString(4));
            } catch (Exception e) {
                Log.d("SecurePost -- ERROR", "EXCEPTION: "+ e.toString());
            }

        }

        @Override
        protected Void doInBackground(Void... nothing) {
            HttpClient httpClient = new DefaultHttpClient();

            Log.d("SecurePost", "Executed");
            try {

                HttpPost postRequest = new HttpPost(url);

                String credentials = phoneNumber+":"+token;
                byte[] b = credentials.getBytes();
                // NO_WRAP keeps the encoded credentials on one line, since a newline would break
                // the Authorization header.
                String auth = Base64.encodeToString(b, Base64.NO_WRAP);
                String basic = "Basic " + auth;

                postRequest.addHeader("Authorization", basic);
                postRequest.setEntity(new StringEntity(jsonObjectToPost.toString()));
                postRequest.addHeader("Content-Type", "application/json;charset=UTF-8");
                httpClient.execute(postRequest);

            } catch (Exception e) {
                Log.d("SecurePost -- ERROR", "EXCEPTION: "+ e.toString());
            }
            // Releases the connection, whose response is not read.
            httpClient.getConnectionManager().shutdown();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread after doInBackground returns, whether or not the request
            // succeeded.
            super.onPostExecute(result);
            Log.d("SecurePost", "DISPOSED");
        }
    }

}

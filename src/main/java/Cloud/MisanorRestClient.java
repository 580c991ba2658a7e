/*
 * Sends JSON POST and PUT requests to the API through one shared asynchronous HTTP client, with
 * Basic authentication from the caller's email and token. Each call sets the credentials and
 * headers and then resolves the relative path against the base URL stored in Misanor_Settings. The
 * base URL is read again on every request, so a change made through UrlModule.setUrl applies to
 * the next call.
 */
package Cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.HttpEntity;

public class MisanorRestClient {


    /** Vaildation Urls **/
    public static final String POST_SCAN_RECORD_URL = "module/recordscan";
    public static final String REQUEST_UNLOCK_KEY_URL = "rental/during/ble/requestkey";


    /**
     * Shared by every caller, so credentials and headers set by one request stay on the client
     * until the next post or put sets them again.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, Context context, HttpEntity jsonPost, String email, String authToken, AsyncHttpResponseHandler responseHandler)
    {
        client.setBasicAuth(email, authToken);
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        // The absolute URL is built here rather than cached, so a new base URL takes effect
        // without a restart.
        client.post(context, getAbsoluteUrl(context, url), jsonPost, "application/json", responseHandler);
    }

    public static void put(String url, Context context, HttpEntity jsonPost, String email, String authToken, AsyncHttpResponseHandler responseHandler)
    {
        client.setBasicAuth(email, authToken);
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.put(context, getAbsoluteUrl(context,url), jsonPost, "application/json", responseHandler);

    }

    /**
     * Reads the base URL that UrlModule.setUrl stores under "url" in Misanor_Settings, and uses
     * the built-in default until one is set.
     */
    public static String getAbsoluteUrl(Context context, String relativeUrl)
    {
        SharedPreferences preferences = context.getSharedPreferences("Misanor_Settings", Context.MODE_PRIVATE);

        String baseUrl = preferences.getString("url", "https://api.service.example/user/v3/");

        if(!baseUrl.endsWith("/")){
            baseUrl = baseUrl+"/";
        }

        Log.d("Rest client", baseUrl+relativeUrl);
        return baseUrl + relativeUrl;

    }
}

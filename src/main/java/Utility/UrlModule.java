/*
 * Exposes setUrl to React Native JavaScript to store the API base URL under "url" in
 * Misanor_Settings, always ending with "/". The base URL must be set before requests that should
 * use it; otherwise the readers fall back to their built-in default.
 */
package Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets JavaScript set the API base URL, which both REST helpers read from Misanor_Settings.
 */
public class UrlModule extends ReactContextBaseJavaModule {
    public String TAG = "UrlModule";
    private Context context;
    public static final String PREFS_NAME = "Misanor_Settings";


    public UrlModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public boolean canOverrideExistingModule () {
        return true;
    }

    @Override
    public String getName() {
        return "UrlModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    @ReactMethod
    public void setUrl(String url) {
        // A null url throws here. The added slash lets UnlockLogger append paths directly.
        if(!url.endsWith("/")){
            url = url+"/";
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("url", url);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process see the new URL.
        ed.apply();

        Log.d(TAG, url);

    }


}

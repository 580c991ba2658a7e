package BLEScanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import Utility.UrlModule;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import hardware.HardwareApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the React Native app around the native modules: before each test it loads them from
 * BLEScannerPackage into a host context, keeps every event they emit, and points them at the
 * hardware API stand-in, which it stops after the test.
 */
public class AppHost extends ExternalResource {

    public static final String PHONE = "5550100";
    public static final String USER_TOKEN = "user-token";
    public static final String UNLOCK_ID = "4711";

    public final List<String> eventNames = Collections.synchronizedList(new ArrayList<>());
    public final List<WritableMap> events = Collections.synchronizedList(new ArrayList<>());
    public ReactApplicationContext context;
    public HardwareApi api;
    public BLEScannerModule scanner;
    public UrlModule urlModule;

    @Override
    protected void before() throws IOException {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            // A handler's worker thread may emit too; a name and its data go in together.
            synchronized (events) {
                eventNames.add(name);
                events.add((WritableMap) data);
            }
        });
        for (NativeModule module : new BLEScannerPackage().createNativeModules(context)) {
            if (module.getName().equals("BLEScanner")) {
                scanner = (BLEScannerModule) module;
            } else if (module.getName().equals("UrlModule")) {
                urlModule = (UrlModule) module;
            }
        }
        api = new HardwareApi();
        urlModule.setUrl(api.url("/user/v5/"));
    }

    @Override
    protected void after() {
        try {
            api.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Asks for a rental request as the app's JavaScript does. */
    public void rental(String vendor, String mac, String vendorId, String action) {
        scanner.duringRentalUnlock(null, mac, vendorId, 1, vendor, "session", PHONE, USER_TOKEN, UNLOCK_ID,
                true, "2026-12-17T08:00:00Z", action);
    }

    /** Runs the main looper until done holds, for at most the given seconds; tells whether it held. */
    public static boolean until(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs the main looper until an event of that name has come, for at most the given seconds. */
    public Map<String, Object> await(String name, int seconds) throws InterruptedException {
        if (!until(() -> eventNames.contains(name), seconds)) {
            return null;
        }
        synchronized (events) {
            return events.get(eventNames.indexOf(name)).toHashMap();
        }
    }

    /** Runs the main looper for the given seconds. */
    public void runFor(int seconds) throws InterruptedException {
        until(() -> false, seconds);
    }

    /** The events of that name so far. */
    public List<Map<String, Object>> all(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (events) {
            for (int i = 0; i < eventNames.size(); i++) {
                if (eventNames.get(i).equals(name)) {
                    found.add(events.get(i).toHashMap());
                }
            }
        }
        return found;
    }
}

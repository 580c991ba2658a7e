/*
 * Feeds an UnlockLogger scan results, RSSI and voltage, then checks the JSON report it posts to
 * host.api's rental unlock log path. It also checks that a report aimed at an unreachable base URL
 * sends nothing.
 */
package Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import BLEScanner.AppHost;

import okhttp3.Credentials;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockLoggerTest {

    private static final String MAC = "E0:3A:7C:10:20:30";

    @Rule
    public final AppHost host = new AppHost();

    private UnlockLogger logger() {
        // Each call makes a new logger for AppHost.UNLOCK_ID and MAC, with the user's token and
        // phone as credentials.
        return new UnlockLogger(AppHost.UNLOCK_ID, MAC, AppHost.USER_TOKEN, AppHost.PHONE, "axa", host.context);
    }

    @Test
    public void theReportIsPostedToTheRentalsLogUrl() throws Exception {
        UnlockLogger logger = logger();
        // The first address is MAC in lower case and the second belongs to another device. Both
        // appear in the observed list, in scan order.
        logger.deviceScanned("e0:3a:7c:10:20:30", -61, "lock");
        logger.deviceScanned("11:22:33:44:55:66", -80, "another device");
        logger.setRSSI(-61);
        logger.setVoltage(3600);

        logger.sendReport(true, "Unlocked");

        String path = "/user/v5/rental/unlock/log/" + AppHost.UNLOCK_ID;
        // The post is asynchronous, so the test polls until a body reaches the log path.
        AppHost.until(() -> !host.api.bodies(path).isEmpty(), 5);
        JSONObject report = new JSONObject(host.api.bodies(path).get(0));
        assertEquals(MAC, report.getString("mac"));
        assertEquals(true, report.getBoolean("lock_observed"));
        assertEquals(true, report.getBoolean("success"));
        assertEquals("Unlocked", report.getString("message"));
        assertEquals(3600, report.getInt("voltage"));
        assertEquals(-61, report.getInt("RSSI"));
        // Elapsed times are only checked to be non-negative, because their values depend on how
        // fast the test runs.
        assertTrue(report.getLong("secondsToScan") >= 0);
        assertTrue(report.getLong("secondsToUnlock") >= 0);
        assertTrue(report.has("native_log"));
        assertEquals(Credentials.basic(AppHost.PHONE, AppHost.USER_TOKEN), host.api.received.get(0).getHeader("Authorization"));
        assertEquals("[\"e0:3a:7c:10:20:30\",\"11:22:33:44:55:66\"]", logger.getObservedDeviceArrayString());
    }

    @Test
    public void aReportThatCannotBePostedIsOnlyLogged() throws Exception {
        host.urlModule.setUrl("http://127.0.0.1:1/user/v5/");

        logger().sendReport(false, "Timed out");
        // Runs the looper for a second so that a late post would have time to arrive before the
        // emptiness check.
        host.runFor(1);

        assertTrue(host.api.received.isEmpty());
    }
}

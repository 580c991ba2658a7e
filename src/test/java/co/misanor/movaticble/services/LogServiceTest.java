/*
 * Checks that LogService events from a b80 rental are posted to host.api's log path with basic
 * auth when the job tears down. Their .logfile files in the cache dir are deleted after a
 * successful post and kept after a refused one. A file that cannot be parsed must not stop the
 * others from being sent.
 */
package co.misanor.movaticble.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import BLEScanner.AppHost;

import hardware.B80Lock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.Credentials;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    private static final String LOG_PATH = "/v7/hardware/ble/log";

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Each test has this B80 lock registered with host.api and advertising, so the open rental
        // can complete.
        B80Lock lock = new B80Lock("C4:7F:51:A1:B2:C3", "A1B2C3", "482913", true);
        host.api.register(lock);
        lock.advertise();
    }

    private File[] logFiles() {
        // Event files live in the cache dir with a .logfile suffix, so counting them shows what is
        // still kept.
        return host.context.getCacheDir().listFiles((directory, name) -> name.endsWith(".logfile"));
    }

    @Test
    public void theJobsEventsArePostedAtTeardownAndTheirFilesRemoved() throws Exception {
        host.rental("b80", "C4:7F:51:A1:B2:C3", "A1B2C3", "open");
        host.await("LockStateUpdateEvent", 10);
        // Waits until the teardown post has arrived and all files are gone. The final assertion
        // checks the file count again.
        AppHost.until(() -> logFiles().length == 0 && String.join("", host.api.bodies(LOG_PATH)).contains("BLE Teardown"), 10);

        String posted = String.join("\n", host.api.bodies(LOG_PATH));
        // Bodies are joined with newlines, so this checks that the first post opens with a logs
        // array.
        assertTrue(posted.startsWith("{\"logs\":[{"));
        assertTrue(posted.contains("\"type\":\"Start Open Lock\""));
        assertTrue(posted.contains("\"type\":\"Unlock Success\""));
        assertTrue(posted.contains("\"type\":\"Lock is unlocked\",\"vendor_id\":\"A1B2C3\""));
        assertTrue(posted.contains("\"type\":\"BLE Teardown\""));
        // Copied first because requests may still arrive. Only the log posts must carry the basic
        // auth header.
        for (RecordedRequest request : new ArrayList<>(host.api.received)) {
            if (request.getPath().equals(LOG_PATH)) {
                assertEquals(Credentials.basic(AppHost.PHONE, AppHost.USER_TOKEN), request.getHeader("Authorization"));
            }
        }
        assertEquals(0, logFiles().length);
    }

    @Test
    public void aFileThatDoesNotParseHoldsUpNoOther() throws Exception {
        // An empty file that cannot be parsed sits in the cache dir before any real event is
        // logged.
        new File(host.context.getCacheDir(), "empty.logfile").createNewFile();
        LogService logService = new LogService(host.context, host.api.hardwareBaseUrl(), "B80", AppHost.PHONE, AppHost.USER_TOKEN);
        logService.log(LogEventType.startScan, null, null, "A1B2C3", null);

        logService.processQueue();

        assertTrue(AppHost.until(() -> String.join("", host.api.bodies(LOG_PATH)).contains("\"type\":\"Start Scan\""), 10));
        // Settles at a single .logfile once the Start Scan post has gone through.
        assertTrue(AppHost.until(() -> logFiles().length == 1, 10));
    }

    @Test
    public void filesAreKeptWhenThePostIsRefused() throws Exception {
        // host.api now refuses log posts, though it still records their bodies.
        host.api.refusesLogs = true;

        host.rental("b80", "C4:7F:51:A1:B2:C3", "A1B2C3", "open");
        host.await("LockStateUpdateEvent", 10);
        assertTrue(AppHost.until(() -> String.join("", host.api.bodies(LOG_PATH)).contains("BLE Teardown"), 10));
        // Gives a refused post's thread time to delete files, should it wrongly do so.
        host.runFor(1);

        String kept = "";
        for (File file : logFiles()) {
            kept += new String(Files.readAllBytes(file.toPath()));
        }
        assertTrue(kept.contains("\"type\":\"Start Open Lock\""));
        assertTrue(kept.contains("\"type\":\"BLE Teardown\""));
    }
}

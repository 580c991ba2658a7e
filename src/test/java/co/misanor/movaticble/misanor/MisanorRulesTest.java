/*
 * Exercises MisanorCheckout and MisanorBLE against a simulated MisanorLock, host.api and a
 * LogService. Checkout failures must end with every GATT client closed and an error reported,
 * while a first disconnect is retried and the disconnect after a release ends quietly. Failed
 * reads must not block results, repeated advertising starts one checkout, each scan has its own 30
 * s stop, and codes of other lengths than 32 hex digits are refused. All tests share one Recorder,
 * whose lines are cleared between the cases within a test.
 */
package co.misanor.movaticble.misanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.misanor.movaticble.BleController;
import co.misanor.movaticble.Recorder;
import co.misanor.movaticble.services.LogService;

import BLEScanner.AppHost;

import hardware.Lock;
import hardware.MisanorLock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MisanorRulesTest {

    private static final String MAC = "F1:E2:D3:C4:B5:A6";
    /**
     * 32 hex digits, the length fireSolenoid accepts. It is written to the lock as the bytes
     * Lock.hex gives.
     */
    private static final String CODE = "00112233445566778899aabbccddeeff";

    @Rule
    public final AppHost host = new AppHost();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * Made fresh per test against host.api and shared by every checkout and MisanorBLE within that
     * test.
     */
    private LogService logService;

    @Before
    public void setUp() throws Exception {
        logService = new LogService(context, host.api.hardwareBaseUrl(), "Misanor", "5550100", "user-token");
    }

    /**
     * In these tests, true leads to a lock-state report, and false leads to an unlock code fetched
     * from host.api and written.
     */
    private MisanorCheckout checkout(boolean forPinState) {
        return new MisanorCheckout(MAC, null, recorder, context, "5550100", "user-token", "4711", forPinState,
                logService, host.api.hardwareBaseUrl());
    }

    /** The checkout closed its connection and told the caller of an error. */
    private void assertTornDownWithAnError(MisanorLock lock) throws Exception {
        // Waits up to 10 s for an error line, then checks that every GATT client the device ever
        // had is closed, including those from earlier attempts.
        assertTrue(AppHost.until(() -> recorder.calls.toString().contains("BleLogEvent error"), 10));
        for (BluetoothGatt gatt : shadowOf(lock.device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void checkoutFailuresEndInTeardownAndAnError() throws Exception {
        // A descriptor write that failed.
        MisanorLock lock = new MisanorLock(MAC, CODE, true);
        checkout(true);
        assertTrue(recorder.await("BleLockState locked", 5));
        // Sent by hand after the state is reported, so the failure arrives in the middle of the
        // checkout.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MisanorBLE.DESCRIPTOR_WROTE_FAILED));
        assertTornDownWithAnError(lock);

        // An unlock code that the API does not give (it knows no such lock).
        recorder.calls.clear();
        // Each case builds a new lock, so its written list starts empty.
        lock = new MisanorLock(MAC, CODE, true);
        checkout(false);
        assertTornDownWithAnError(lock);
        assertTrue(lock.written.isEmpty());

        // An unlock code that the lock refuses (the API holds another one).
        recorder.calls.clear();
        host.api.register(new MisanorLock(MAC, "ffeeddccbbaa99887766554433221100", true));
        lock = new MisanorLock(MAC, CODE, true);
        checkout(false);
        assertTornDownWithAnError(lock);
        assertFalse(lock.written.isEmpty());
        assertEquals(7, lock.messageCount);

        // A lock that drops the connection.
        recorder.calls.clear();
        lock = new MisanorLock(MAC, CODE, true);
        lock.dropsConnections = true;
        checkout(false);
        assertTornDownWithAnError(lock);
        assertTrue(lock.written.isEmpty());
    }

    @Test
    public void theFirstConnectFailureIsRetried() throws Exception {
        MisanorLock lock = new MisanorLock(MAC, CODE, true);
        checkout(true);
        // A disconnect straight after the checkout starts is retried once. This gives a second
        // GATT client and no error.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MisanorBLE.ACTION_GATT_DISCONNECTED));

        assertTrue(recorder.await("BleLockState locked", 5));
        assertEquals(2, shadowOf(lock.device).getBluetoothGatts().size());
        assertFalse(recorder.calls.toString().contains("BleLogEvent error"));
    }

    @Test
    public void theDisconnectAfterAReleaseEndsTheCheckoutQuietly() throws Exception {
        MisanorLock lock = new MisanorLock(MAC, CODE, true);
        host.api.register(lock);
        checkout(false);
        // Both code requests are answered and written; each write lets the bike go.
        assertTrue(AppHost.until(() -> Collections.frequency(new ArrayList<>(recorder.calls), "BleLockState unlocked") == 4, 10));

        // Lets 10 s of looper time pass so that any work due after the release runs, then runs one
        // more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        recorder.runFor(1);

        assertFalse(recorder.calls.toString().contains("BleLogEvent error"));
        for (BluetoothGatt gatt : shadowOf(lock.device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void aFailedReadStopsNeitherThePinStateNorTheUnlock() throws Exception {
        MisanorLock lock = new MisanorLock(MAC, CODE, true);
        // Even with the voltage read failing, the locked state is still reported.
        lock.failingRead = MisanorLock.VOLTAGE;
        checkout(true);
        assertTrue(recorder.await("BleLockState locked", 5));

        lock = new MisanorLock(MAC, CODE, true);
        lock.failingRead = MisanorLock.BUTTON;
        host.api.register(lock);
        checkout(false);
        assertTrue(recorder.await("BleLockState unlocked", 5));
        // The code from host.api is written as the bytes Lock.hex gives for its 32 digits.
        assertArrayEquals(Lock.hex(CODE), lock.written.get(0));
    }

    @Test
    public void aPinCheckStartsOneCheckoutHoweverOftenTheLockIsSeen() throws Exception {
        MisanorLock lock = new MisanorLock(MAC, CODE, true);
        lock.advertise();
        // Two advertisements 100 ms apart, both before checkIfLocked starts its scan; only one
        // GATT client may come of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        lock.advertise();

        recorder.controller("misanor", null, MAC, host.api).checkIfLocked();

        assertTrue(recorder.await("BleLockState locked", 5));
        recorder.runFor(1);
        assertEquals(1, shadowOf(lock.device).getBluetoothGatts().size());
    }

    @Test
    public void eachScanStopsThirtySecondsAfterItsOwnStart() throws Exception {
        BleController controller = recorder.controller("misanor", null, MAC, host.api);
        controller.checkIfLocked();
        // The first scan starts at 0 s and would stop at 30 s; the second starts at 20 s and stops
        // at 50 s. At 35 s a scan is still active, so the first stop did not end the second; at 50
        // s none is active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        controller.openLock();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void aCodeThatIsNot32HexDigitsIsNotWritten() throws Exception {
        MisanorLock lock = new MisanorLock(MAC, CODE, false);
        MisanorBLE ble = new MisanorBLE(context, true, recorder, logService);
        // Connects directly, lets the looper run, then discovers services. This lock reports
        // unlocked.
        ble.connectToBluetoothDevice(lock.device);
        recorder.runFor(1);
        ble.discoverServices();
        assertTrue(recorder.await("BleLockState unlocked", 5));

        // Codes of 4 and 33 hex digits are both refused with false, and no write reaches the lock.
        assertFalse(ble.fireSolenoid("0011"));
        assertFalse(ble.fireSolenoid(CODE + "0"));
        recorder.runFor(1);
        assertTrue(lock.written.isEmpty());

        assertTrue(ble.fireSolenoid(CODE));
        recorder.runFor(1);
        assertEquals(1, lock.written.size());
    }
}

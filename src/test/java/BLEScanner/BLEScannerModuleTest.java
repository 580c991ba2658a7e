/*
 * Exercises BLEScannerModule beyond the single-vendor paths. It covers scan and communication
 * timeouts driven by the main-looper clock, a new request replacing an earlier one, pin checks for
 * several vendors, a library unlock-state update, the push-token event, reuse of a connected lock,
 * and a connection that keeps dropping. Every test drives the module through AppHost and reads
 * back the events it recorded.
 */
package BLEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.preference.PreferenceManager;

import hardware.AxaLock;
import hardware.B80Lock;
import hardware.DesiLock;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLEScannerModuleTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Advances the paused main looper's clock and runs each task that falls due, so a 30-second
     * timeout fires without any real waiting.
     */
    private static void clockOn(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aLockNeverSeenTimesOutAfterThirtySeconds() throws Exception {
        // The lock is registered with the API but never advertises, so the scan cannot find it.
        host.api.register(new B80Lock("C4:7F:51:A1:B2:C3", "A1B2C3", "482913", true));
        // The address is passed in lower case, and the error repeats it in that case.
        host.rental("b80", "c4:7f:51:a1:b2:c3", "A1B2C3", "open");

        clockOn(29);
        assertEquals(0, host.all("CheckoutErrorEvent").size());
        clockOn(1);

        Map<String, Object> error = host.all("CheckoutErrorEvent").get(0);
        assertEquals("ble_not_observed", error.get("failureType"));
        assertEquals(false, error.get("deviceSeen"));
        assertEquals("c4:7f:51:a1:b2:c3", error.get("macAddress"));
        assertEquals(AppHost.UNLOCK_ID, error.get("inRentalUnlockId"));
    }

    @Test
    public void aLockSeenButSilentTimesOutThirtySecondsAfterTheSighting() throws Exception {
        // The lock's name does not carry the rental's vendor id, so the handler sees it but never
        // connects.
        AxaLock lock = new AxaLock("E0:3A:7C:10:20:30", "7C1020", AxaLock.V1_ADVERTISED, "0a1b2c3d", "c0ffee01", 0x01);
        host.rental("axa", "e0:3a:7c:10:20:30", "FFFFFF", "status");
        // The lock starts advertising 10 seconds after the request, so the sighting timer runs
        // from there.
        clockOn(10);
        lock.advertise();

        // At 30 seconds from the request, when a never-seen timeout would fire, nothing has come,
        // because the sighting replaced that timer.
        clockOn(20);
        assertEquals(0, host.all("CheckoutErrorEvent").size());
        clockOn(9);
        assertEquals(0, host.all("CheckoutErrorEvent").size());
        // The error lands at 40 seconds, 30 after the sighting. It is a communication error with
        // deviceSeen true, and only one is sent.
        clockOn(1);

        Map<String, Object> error = host.all("CheckoutErrorEvent").get(0);
        assertEquals("ble_communication_error", error.get("failureType"));
        assertEquals(true, error.get("deviceSeen"));
        assertEquals("e0:3a:7c:10:20:30", error.get("macAddress"));
        assertEquals(1, host.all("CheckoutErrorEvent").size());
    }

    @Test
    public void aNewRequestEndsTheEarlierOneAndItsTimers() throws Exception {
        // The first lock is seen but never connects; the second is never seen.
        AxaLock seen = new AxaLock("E0:3A:7C:10:20:30", "7C1020", AxaLock.V1_ADVERTISED, "0a1b2c3d", "c0ffee01", 0x01);
        seen.advertise();
        host.rental("axa", "e0:3a:7c:10:20:30", "FFFFFF", "status");
        host.api.register(new B80Lock("C4:7F:51:A1:B2:C3", "A1B2C3", "482913", true));
        clockOn(20);
        // The second request comes 20 seconds into the first. The first request's sighting timer,
        // started at the request, would fire 10 seconds later.
        host.rental("b80", "C4:7F:51:A1:B2:C3", "A1B2C3", "open");

        // Only one active scan remains, so the earlier request's scan was stopped.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        // At 29 seconds after the second request, 49 in all, neither request has produced an
        // error.
        clockOn(29);
        assertEquals(0, host.all("CheckoutErrorEvent").size());
        clockOn(1);

        // The only error is the second request's never-seen timeout, with its address kept in the
        // upper case it was passed in.
        Map<String, Object> error = host.all("CheckoutErrorEvent").get(0);
        assertEquals("ble_not_observed", error.get("failureType"));
        assertEquals(false, error.get("deviceSeen"));
        assertEquals("C4:7F:51:A1:B2:C3", error.get("macAddress"));
    }

    @Test
    public void pinCheckGivesB80ALockPinEventAndOthersTheirState() throws Exception {
        B80Lock b80 = new B80Lock("C4:7F:51:A1:B2:C3", "A1B2C3", "482913", true);
        host.api.register(b80);
        b80.advertise();
        host.scanner.checkIfLocked("C4:7F:51:A1:B2:C3", "b80", "A1B2C3", AppHost.PHONE, AppHost.USER_TOKEN);

        // For a b80 lock a pin check answers with a LockPinEvent only, then closes every GATT
        // connection it opened to the lock.
        Map<String, Object> pin = host.await("LockPinEvent", 10);
        assertEquals("C4:7F:51:A1:B2:C3", pin.get("macAddress"));
        assertEquals(true, pin.get("pinInserted"));
        assertEquals(0, host.all("LockStateUpdateEvent").size());
        for (BluetoothGatt gatt : shadowOf(b80.device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }

        AxaLock axa = new AxaLock("E0:3A:7C:10:20:30", "7C1020", AxaLock.V1_ADVERTISED, "0a1b2c3d", "c0ffee01", 0x80);
        axa.advertise();
        host.scanner.checkIfLocked("E0:3A:7C:10:20:30", "axa", "7C1020", AppHost.PHONE, AppHost.USER_TOKEN);

        // await returns the first event of a name. Here that is the axa lock's update, because the
        // b80 check sent none. The axa check adds no LockPinEvent.
        assertEquals(false, host.await("LockStateUpdateEvent", 10).get("locked"));
        assertEquals(1, host.all("LockPinEvent").size());

        // An unlocked desi lock only reports its state: no rental moved the UI on.
        DesiLock desi = new DesiLock("D4:36:39:00:11:22", "U40187", "K7Q2", false);
        host.api.register(desi);
        desi.advertise();
        host.scanner.checkIfLocked("D4:36:39:00:11:22", "desi", "U40187", AppHost.PHONE, AppHost.USER_TOKEN);

        // await would hand back the axa event again, so the test waits for a second
        // LockStateUpdateEvent instead.
        assertTrue(AppHost.until(() -> host.all("LockStateUpdateEvent").size() > 1, 10));
        assertEquals(false, host.all("LockStateUpdateEvent").get(1).get("locked"));
        assertEquals(0, host.all("UpdateUnlockStateEvent").size());
    }

    @Test
    public void anUnlockStateUpdateFromTheLibraryReachesJavaScript() {
        // Built directly from the module, the context and an address, the callback forwards the
        // map without any lock or rental.
        new BleControllerCallback(host.scanner, host.context, "C4:7F:51:A1:B2:C3")
                .RentalUpdateUnlockStateEvent(Collections.singletonMap("checkoutUIState", "UI_STATE_UNLOCK_SEQUENCE_HAVE_GOOD_RIDE"));

        assertEquals("UI_STATE_UNLOCK_SEQUENCE_HAVE_GOOD_RIDE", host.all("UpdateUnlockStateEvent").get(0).get("checkoutUIState"));
    }

    @Test
    public void getGcmIdSendsTheStoredPushToken() throws Exception {
        // Called before any token is stored, the event still has a token key whose value is null.
        host.scanner.getGcmId();
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putString("registration_id", "gcm-123").commit();
        host.scanner.getGcmId();

        assertTrue(host.all("DeviceTokenEvent").get(0).containsKey("token"));
        assertNull(host.all("DeviceTokenEvent").get(0).get("token"));
        assertEquals("gcm-123", host.all("DeviceTokenEvent").get(1).get("token"));
    }

    @Test
    public void openAndCloseAgainActOnTheSameLockAndDisconnectTearsDown() throws Exception {
        B80Lock lock = new B80Lock("C4:7F:51:A1:B2:C3", "A1B2C3", "482913", true);
        host.api.register(lock);
        lock.advertise();
        // A state read opens the connection, and openLock and closeLock then use it without a new
        // rental request.
        host.rental("b80", "C4:7F:51:A1:B2:C3", "A1B2C3", "status");
        assertEquals(true, host.await("LockStateUpdateEvent", 10).get("locked"));

        host.scanner.openLock();
        assertEquals("UI_STATE_UNLOCK_SEQUENCE_HAVE_GOOD_RIDE", host.await("UpdateUnlockStateEvent", 10).get("checkoutUIState"));
        assertFalse(lock.locked);

        host.scanner.closeLock();
        // The three state updates come from the read, the open and the close, so index 2 is the
        // close's.
        assertTrue(AppHost.until(() -> host.all("LockStateUpdateEvent").size() == 3, 10));
        assertTrue(lock.locked);
        assertEquals(true, host.all("LockStateUpdateEvent").get(2).get("locked"));

        host.scanner.disconnect();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        for (BluetoothGatt gatt : shadowOf(lock.device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void aDesiLockThatKeepsDroppingTheConnectionIsReportedAsFailed() throws Exception {
        DesiLock lock = new DesiLock("D4:36:39:00:11:22", "U40187", "K7Q2", true);
        // The lock drops every connection, so the handler never gets as far as writing a command.
        lock.dropsConnections = true;
        host.api.register(lock);
        lock.advertise();

        host.rental("desi", "D4:36:39:00:11:22", "U40187", "open");

        Map<String, Object> error = host.await("CheckoutErrorEvent", 10);
        assertEquals("Disconnected from GATT server with status: 0", error.get("message"));
        assertEquals("ble_communication_error", error.get("failureType"));
        assertEquals(true, error.get("deviceSeen"));
        // Four GATT clients were made for the device, one per connection attempt, before the error
        // was sent.
        assertEquals(4, shadowOf(lock.device).getBluetoothGatts().size());
        assertTrue(lock.written.isEmpty());
    }
}

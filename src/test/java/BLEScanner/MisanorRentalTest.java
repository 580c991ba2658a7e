/*
 * Runs Misanor requests, each with a null vendor id, against a MisanorLock whose unlock code the
 * HardwareApi serves. An open fetches that code and writes it to the lock. A pin check reads the
 * lock's button, and a close neither writes nor fetches.
 */
package BLEScanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hardware.Lock;
import hardware.MisanorLock;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisanorRentalTest {

    private static final String MAC = "F1:E2:D3:C4:B5:A6";
    private static final String CODE = "00112233445566778899aabbccddeeff";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * buttonPressed is the button's starting state; a pin check reports a pressed button as locked
     * with the pin inserted.
     */
    private MisanorLock lock(boolean buttonPressed) {
        MisanorLock lock = new MisanorLock(MAC, CODE, buttonPressed);
        host.api.register(lock);
        lock.advertise();
        return lock;
    }

    @Test
    public void openWritesTheCodeFetchedWithTheMessageCount() throws Exception {
        MisanorLock lock = lock(true);

        host.rental("misanor", "f1:e2:d3:c4:b5:a6", null, "open");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("unlocked", state.get("message"));
        assertEquals(false, state.get("locked"));
        assertEquals("UI_STATE_UNLOCK_SEQUENCE_HAVE_GOOD_RIDE",
                host.all("UpdateUnlockStateEvent").get(0).get("checkoutUIState"));
        // The code is fetched once with the count and once with 0, on two threads; either may come first.
        String withCount = "{\"mac\":  \"" + MAC + "\", \"message_count\": 7}";
        // Waits until a fetch body matches withCount exactly, spacing included, and the lock's
        // counter has passed 7. That body holds the address in upper case, although the request
        // passed it in lower case.
        assertTrue(AppHost.until(() -> host.api.bodies("/v7/hardware/unlock").contains(withCount) && lock.messageCount > 7, 10));
        // The first bytes written are the code the API holds, converted from its hex text.
        assertArrayEquals(Lock.hex(CODE), lock.written.get(0));
    }

    @Test
    public void pinCheckReportsAPressedButtonAsLocked() throws Exception {
        MisanorLock lock = lock(true);

        host.scanner.checkIfLocked(MAC, "misanor", null, AppHost.PHONE, AppHost.USER_TOKEN);

        Map<String, Object> pin = host.await("LockPinEvent", 10);
        assertEquals(MAC, pin.get("macAddress"));
        assertEquals(true, pin.get("locked"));
        assertEquals(true, pin.get("pinInserted"));
        assertTrue(lock.written.isEmpty());
        // A pin check neither writes to the lock nor fetches a code, and it sends no state update.
        assertTrue(host.api.bodies("/v7/hardware/unlock").isEmpty());
        assertEquals(0, host.all("LockStateUpdateEvent").size());
    }

    @Test
    public void pinCheckReportsAReleasedButtonAsUnlocked() throws Exception {
        lock(false);

        host.scanner.checkIfLocked(MAC, "misanor", null, AppHost.PHONE, AppHost.USER_TOKEN);

        Map<String, Object> pin = host.await("LockPinEvent", 10);
        assertEquals(MAC, pin.get("macAddress"));
        assertEquals(false, pin.get("pinInserted"));
    }

    @Test
    public void closeIsOnlyLogged() throws Exception {
        MisanorLock lock = lock(true);

        host.rental("misanor", MAC, null, "close");

        // await returns null when no LockStateUpdateEvent arrives within one second, and a close
        // sends none.
        assertNull(host.await("LockStateUpdateEvent", 1));
        assertTrue(lock.written.isEmpty());
        assertTrue(host.api.bodies("/v7/hardware/unlock").isEmpty());
    }
}

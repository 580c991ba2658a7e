/*
 * Runs open, close and state-read requests against a B80Lock through AppHost. Each test checks the
 * LockStateUpdateEvent, the lock's own locked flag, and whether an UpdateUnlockStateEvent
 * followed.
 */
package BLEScanner;

import static org.junit.Assert.assertEquals;

import hardware.B80Lock;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class B80RentalTest {

    private static final String MAC = "C4:7F:51:A1:B2:C3";

    @Rule
    public final AppHost host = new AppHost();

    private B80Lock lock(boolean locked) {
        B80Lock lock = new B80Lock(MAC, "A1B2C3", "482913", locked);
        host.api.register(lock);
        lock.advertise();
        return lock;
    }

    @Test
    public void openUnlocksTheLock() throws Exception {
        B80Lock lock = lock(true);

        host.rental("b80", MAC, "A1B2C3", "open");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("unlocked", state.get("message"));
        assertEquals(false, state.get("locked"));
        assertEquals(false, lock.locked);
        // Only an open moves the checkout UI on, emitting UpdateUnlockStateEvent with the
        // good-ride state; a close emits none.
        assertEquals("UI_STATE_UNLOCK_SEQUENCE_HAVE_GOOD_RIDE",
                host.all("UpdateUnlockStateEvent").get(0).get("checkoutUIState"));
    }

    @Test
    public void closeLocksTheLock() throws Exception {
        B80Lock lock = lock(false);

        host.rental("b80", MAC, "A1B2C3", "close");

        assertEquals(true, host.await("LockStateUpdateEvent", 10).get("locked"));
        assertEquals(true, lock.locked);
        assertEquals(0, host.all("UpdateUnlockStateEvent").size());
    }

    @Test
    public void anyOtherActionReadsTheState() throws Exception {
        B80Lock lock = lock(true);

        host.rental("b80", MAC, "A1B2C3", "status");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("locked", state.get("message"));
        assertEquals(true, state.get("locked"));
        assertEquals(true, lock.locked);
        // A state read still writes a frame to the lock, and its first frame must hold the
        // character '2' at index 19. The assertion throws if that frame is shorter than 20 bytes.
        assertEquals('2', lock.written.get(0)[19]);
    }
}

/*
 * Runs open, close and state-read requests against a DesiLock and checks the state event and the
 * lock's locked flag. The commands written to this lock are text: the key given as its third
 * argument, a hyphen, and an action word.
 */
package BLEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hardware.DesiLock;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesiRentalTest {

    private static final String MAC = "D4:36:39:00:11:22";

    @Rule
    public final AppHost host = new AppHost();

    private DesiLock lock(boolean locked) {
        DesiLock lock = new DesiLock(MAC, "U40187", "K7Q2", locked);
        host.api.register(lock);
        lock.advertise();
        return lock;
    }

    @Test
    public void openUnlocksTheLock() throws Exception {
        DesiLock lock = lock(true);

        host.rental("desi", MAC, "U40187", "open");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("unlocked", state.get("message"));
        assertEquals(false, state.get("locked"));
        assertEquals(false, lock.locked);
        // An open writes the key joined to OPEN and sends exactly one UpdateUnlockStateEvent.
        assertEquals("K7Q2-OPEN", new String(lock.written.get(0)));
        assertEquals(1, host.all("UpdateUnlockStateEvent").size());
    }

    @Test
    public void closeLocksTheLock() throws Exception {
        DesiLock lock = lock(false);

        host.rental("desi", MAC, "U40187", "close");

        assertEquals(true, host.await("LockStateUpdateEvent", 10).get("locked"));
        assertEquals(true, lock.locked);
        // A close also posts to the hardware API's /v7/hardware/lock path, with the rental's
        // vendor id in the body.
        assertTrue(host.api.bodies("/v7/hardware/lock").get(0).contains("U40187"));
    }

    @Test
    public void anyOtherActionReadsTheState() throws Exception {
        DesiLock lock = lock(true);

        host.rental("desi", MAC, "U40187", "status");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("locked", state.get("message"));
        assertEquals(true, state.get("locked"));
        // A state read writes the key with STATUS in place of OPEN.
        assertEquals("K7Q2-STATUS", new String(lock.written.get(0)));
    }
}

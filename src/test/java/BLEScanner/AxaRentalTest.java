/*
 * Runs each rental action against an AxaLock through AppHost. Each test checks the
 * LockStateUpdateEvent sent to JavaScript and what the lock ended up with: its state byte and the
 * byte arrays written to it. Every test builds its lock through lock(), which registers the lock
 * with the HardwareApi and starts it advertising so that the scan can find it.
 */
package BLEScanner;

import static hardware.Lock.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hardware.AxaLock;

import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AxaRentalTest {

    private static final String MAC = "E0:3A:7C:10:20:30";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * The advertised UUID chooses V1 or V2 discovery, and state is the lock's starting byte. The
     * fourth argument holds two hex segments joined by a hyphen, and the fifth holds the passkey
     * hex.
     */
    private AxaLock lock(UUID advertised, int state) {
        AxaLock lock = new AxaLock(MAC, "7C1020", advertised, "0a1b2c3d4e5f-60718293a4b5", "c0ffee01", state);
        host.api.register(lock);
        lock.advertise();
        return lock;
    }

    @Test
    public void openWritesTheEKeySegmentsInOrderThenThePasskey() throws Exception {
        AxaLock lock = lock(AxaLock.V1_ADVERTISED, 0x11);

        host.rental("axa", MAC, "7C1020", "open");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("unlocked", state.get("message"));
        assertEquals(false, state.get("locked"));
        // Across these tests an open or a close changes only the lowest bit of the state byte.
        // Here 0x11 becomes 0x10; on close 0x80 becomes 0x81, and for V2 0x01 becomes 0x00.
        assertEquals(0x10, lock.state);
        assertEquals(3, lock.written.size());
        // The two segments are written first, in their order in the text and without the hyphen,
        // and the passkey follows as the third write.
        assertArrayEquals(hex("0a1b2c3d4e5f"), lock.written.get(0));
        assertArrayEquals(hex("60718293a4b5"), lock.written.get(1));
        assertArrayEquals(hex("c0ffee01"), lock.written.get(2));
    }

    @Test
    public void closeLocksTheLock() throws Exception {
        AxaLock lock = lock(AxaLock.V1_ADVERTISED, 0x80);

        host.rental("axa", MAC, "7C1020", "close");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("locked", state.get("message"));
        assertEquals(true, state.get("locked"));
        assertEquals(0x81, lock.state);
    }

    @Test
    public void anyOtherActionReadsTheState() throws Exception {
        AxaLock lock = lock(AxaLock.V1_ADVERTISED, 0x11);

        host.rental("axa", MAC, "7C1020", "status");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertEquals("locked_with_plugin_locked", state.get("message"));
        assertEquals(true, state.get("pinInserted"));
        // A state read only reports the state, sending no bytes to the lock.
        assertTrue(lock.written.isEmpty());
    }

    @Test
    public void v2IsFoundByItsOwnAdvertisedUuid() throws Exception {
        AxaLock lock = lock(AxaLock.V2_ADVERTISED, 0x01);

        host.rental("axav2", MAC, "7C1020", "open");

        assertEquals(false, host.await("LockStateUpdateEvent", 10).get("locked"));
        assertEquals(0x00, lock.state);
    }
}

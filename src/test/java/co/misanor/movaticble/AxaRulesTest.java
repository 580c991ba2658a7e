/*
 * Drives a BleController for the "axa" handler against a simulated AxaLock and host.api. It checks
 * how state bytes read from the lock map to reported lock states and how an eKey with a dash is
 * written in two parts. It also checks that a dropped connection does not stop a later read and
 * that a failed key fetch leaves the lock untouched. Each case watches a Recorder's list of
 * callback lines.
 */
package co.misanor.movaticble;

import static hardware.Lock.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import BLEScanner.AppHost;

import hardware.AxaLock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AxaRulesTest {

    private static final String MAC = "E0:3A:7C:10:20:30";

    @Rule
    public final AppHost host = new AppHost();
    /**
     * Made and advertised fresh before each test. The tests change its state, failingRead and
     * dropsConnections fields directly.
     */
    private AxaLock lock;

    @Before
    public void setUp() throws Exception {
        lock = new AxaLock(MAC, "7C1020", AxaLock.V1_ADVERTISED, "0a1b2c3d4e5f-60718293a4b5", "c0ffee01", 0x00);
        lock.advertise();
    }

    /**
     * Sets the byte the lock will answer with, then runs checkIfLocked through a new Recorder so
     * that each case sees only its own calls.
     */
    private Recorder readState(int stateByte) {
        lock.state = stateByte;
        Recorder recorder = new Recorder();
        recorder.controller("axa", "7C1020", MAC, host.api).checkIfLocked();
        return recorder;
    }

    @Test
    public void stateByteDecoding() throws Exception {
        assertTrue(readState(0x80).await("BleLockState unlocked", 5));
        assertTrue(readState(0x01).await("BleLockState locked", 5));
        assertTrue(readState(0x08).await("BleLockState locking", 5));
        assertTrue(readState(0x19).await("BleLockState locked_with_plugin_locked", 5));
        // For 0x05 the handler connects but reports no lock state, which the extra second of
        // looper time confirms.
        Recorder unsupported = readState(0x05);
        assertTrue(unsupported.await("BleConnect " + MAC, 5));
        unsupported.runFor(1);
        assertFalse(unsupported.calls.toString().contains("BleLockState"));

        // A state read that fails.
        lock.failingRead = AxaLock.STATE;
        Recorder failed = readState(0x01);
        assertTrue(failed.await("BleConnect " + MAC, 5));
        failed.runFor(1);
        assertFalse(failed.calls.toString().contains("BleLockState"));
    }

    @Test
    public void aShortEKeyIsWrittenWithNoKeyLeftUnsentBeforeIt() throws Exception {
        // Its eKey has a dash after four hex digits. The assertions below expect the part before
        // the dash and the part after it as two separate writes.
        AxaLock shortKey = new AxaLock(MAC, "7C1020", AxaLock.V1_ADVERTISED, "0a1b-2c3d4e5f", "c0ffee01", 0x01);
        shortKey.advertise();
        Recorder recorder = new Recorder();
        BleController controller = recorder.controller("axa", "7C1020", MAC, host.api);
        // The first answer carries an eKey but no passkey, so nothing is written.
        host.api.register(new AxaLock("E0:3A:7C:10:20:31", "7C1020", AxaLock.V1_ADVERTISED, "ffffffff", null, 0x01));
        controller.openLock();
        // The key fetch for this first registered lock is reported as an error, and the assertions
        // further down expect shortKey's two parts as the first writes.
        assertTrue(recorder.calls.contains("BleLogEvent error Error fetching unlock keys"));

        host.api.register(shortKey);
        controller.openLock();

        assertTrue(recorder.await("BleLockState unlocked", 5));
        assertArrayEquals(hex("0a1b"), shortKey.written.get(0));
        assertArrayEquals(hex("2c3d4e5f"), shortKey.written.get(1));
    }

    @Test
    public void aLockThatDroppedTheConnectionIsReadAgain() throws Exception {
        lock.dropsConnections = true;
        Recorder recorder = new Recorder();
        BleController controller = recorder.controller("axa", "7C1020", MAC, host.api);
        controller.checkIfLocked();
        assertTrue(recorder.await("BleDisconnect", 5));
        // Lets any reconnect attempts finish before the calls are cleared, so old lines cannot
        // satisfy the next await.
        recorder.runFor(1);
        recorder.calls.clear();

        lock.dropsConnections = false;
        lock.state = 0x01;
        controller.checkIfLocked();

        assertTrue(recorder.await("BleLockState locked", 5));
    }

    @Test
    public void aFailedKeyFetchWritesNothingToTheLock() throws Exception {
        Recorder recorder = new Recorder();

        recorder.controller("axa", "7C1020", MAC, host.api).openLock();
        recorder.runFor(1);

        assertEquals("[BleLogEvent error Error fetching unlock keys]", recorder.calls.toString());
        // Exactly one key request reached the unlock endpoint, and setUp registered no lock with
        // host.api.
        assertEquals(1, host.api.bodies("/v7/hardware/unlock").size());
        assertTrue(lock.written.isEmpty());
    }
}

/*
 * Tests the "desi" handler against a DesiLock that is registered with host.api and advertised
 * before each test. It covers frames that arrive split over notifications, key learning during
 * install with a repeating wait command, and a budget of three reconnects per operation.
 * timerThreads lets a test wait until the handler's one-shot timers have ended.
 */
package co.misanor.movaticble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BLEScanner.AppHost;

import co.misanor.movaticble.desi.DesiImplementation;

import hardware.DesiLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesiRulesTest {

    private static final String MAC = "D4:36:39:00:11:22";

    @Rule
    public final AppHost host = new AppHost();
    /**
     * Same MAC, vendor id U40187 and key K7Q2 in every test. The key is what install must learn
     * and what the close command carries.
     */
    private DesiLock lock;

    @Before
    public void setUp() throws Exception {
        lock = new DesiLock(MAC, "U40187", "K7Q2", true);
        host.api.register(lock);
        lock.advertise();
    }

    @Test
    public void framesSplitOverNotificationsAndTheBatteryFrame() throws Exception {
        Recorder recorder = new Recorder();
        // Taken before the controller starts, so any Timer thread not in this set was started
        // afterwards.
        Set<Thread> timersBefore = timerThreads();
        recorder.controller("desi", "U40187", MAC, host.api).checkIfLocked();
        assertTrue(recorder.await("BleBatteryLevel percent 85", 5));
        assertTrue(recorder.calls.contains("BleLockState locked"));
        // The handler repeats its status command from one-shot timers, whose threads end once they
        // have fired; each write empties its buffer and is answered. Wait until all are done.
        assertTrue(AppHost.until(() -> timersBefore.containsAll(timerThreads())
                && lock.written.size() == Collections.frequency(new ArrayList<>(recorder.calls), "BleLockState locked"), 10));

        // The first piece of a frame alone must not be reported, so the lock-state count stays
        // equal to the write count.
        lock.send("<OP");
        assertFalse(recorder.await("BleLockState unlocked", 1));
        assertEquals(lock.written.size(), Collections.frequency(new ArrayList<>(recorder.calls), "BleLockState locked"));
        // "R>" ends the "<OPR>" frame, so unlocked is now reported. "<%6" opens the next frame,
        // which is held back until "2>" ends it.
        lock.send("R><%6");
        assertTrue(recorder.await("BleLockState unlocked", 5));
        lock.send("2>");

        assertTrue(recorder.await("BleBatteryLevel percent 62", 5));
        // Reading a partial frame as a complete one would have reported 6.
        assertFalse(recorder.calls.contains("BleBatteryLevel percent 6"));
    }

    @Test
    public void installLearnsTheLocksKey() throws Exception {
        Recorder recorder = new Recorder();
        DesiImplementation desi = new DesiImplementation(RuntimeEnvironment.getApplication(), recorder);
        desi.setVendorId("U40187");
        desi.setPhoneNumber("5550100");
        desi.setHardwareBaseUrl(host.api.hardwareBaseUrl());
        desi.setToken("user-token");

        desi.installLock();
        // The first installLock only connects and writes "&"; the key arrives with the second
        // call.
        assertTrue(recorder.await("BleConnect " + MAC, 5));
        assertTrue(AppHost.until(() -> !lock.written.isEmpty(), 5));
        assertEquals("&", new String(lock.written.get(0)));

        desi.installLock();

        assertTrue(recorder.await("BleConfigurationComplete", 5));
        assertTrue(recorder.calls.indexOf("BleRetrievedEncryptionKey [K7Q2]") >= 0);
        // The key must be reported before configuration is complete.
        assertTrue(recorder.calls.indexOf("BleRetrievedEncryptionKey [K7Q2]") < recorder.calls.indexOf("BleConfigurationComplete"));
        assertTrue(new ArrayList<>(lock.written).stream().anyMatch(value -> new String(value).equals("!")));
        // The wait command goes on every 4 s, keeping the lock from timing the connection out.
        assertTrue(AppHost.until(() -> new ArrayList<>(lock.written).stream().filter(value -> new String(value).equals("&")).count() >= 3, 20));
        desi.tearDownBle();
    }

    @Test
    public void eachOperationHasItsOwnThreeReconnects() throws Exception {
        lock.dropsConnections = true;
        Recorder recorder = new Recorder();
        BleController controller = recorder.controller("desi", "U40187", MAC, host.api);
        controller.openLock();
        assertTrue(recorder.await("BleDisconnect", 5));
        // One connect plus three reconnects gives four GATT clients before BleDisconnect is
        // reported.
        assertEquals(4, shadowOf(lock.device).getBluetoothGatts().size());

        // The next operation's first connection drops too; the one after it holds.
        controller.closeLock();
        lock.dropsConnections = false;

        assertTrue(recorder.await("BleLockState locked", 10));
        // closeLock gets its own budget: two more clients, one that dropped and one that held, for
        // six in all. The key is written with the close command.
        assertEquals(6, shadowOf(lock.device).getBluetoothGatts().size());
        assertEquals("K7Q2-CLOSE", new String(lock.written.get(0)));
    }

    /** The live threads of java.util.Timer, which names them Timer-n. */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by name only, so any other thread named with the Timer- prefix is counted
            // too.
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }
}

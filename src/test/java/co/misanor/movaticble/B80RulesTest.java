/*
 * Checks the command frame the "b80" handler writes to a B80Lock and how the handler treats the
 * lock's replies. The frame is 28 bytes, sent as a 20-byte write and an 8-byte write. When the
 * lock rejects the password, battery and state are still reported and an unlock failure is logged.
 */
package co.misanor.movaticble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import BLEScanner.AppHost;

import hardware.B80Lock;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class B80RulesTest {

    private static final String MAC = "C4:7F:51:A1:B2:C3";

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void theCommandFrameIsSplitAtTwentyBytesAndCarriesItsChecksum() throws Exception {
        B80Lock lock = new B80Lock(MAC, "A1B2C3", "4829", true);
        host.api.register(lock);
        lock.advertise();
        Recorder recorder = new Recorder();

        recorder.controller("b80", "A1B2C3", MAC, host.api).openLock();
        assertTrue(recorder.await("BleLockState unlocked", 5));

        assertEquals(20, lock.written.get(0).length);
        // Joins the two writes back into one 28-byte frame so that fixed offsets can be checked.
        byte[] frame = new byte[28];
        System.arraycopy(lock.written.get(0), 0, frame, 0, 20);
        System.arraycopy(lock.written.get(1), 0, frame, 20, 8);
        assertEquals(8, lock.written.get(1).length);
        assertArrayEquals(new byte[] {(byte) 0xf1, 0x1f, (byte) 0xff, (byte) 0xff, 0x14, 0x01, 0x16}, Arrays.copyOf(frame, 7));
        // Bytes 7 to 16 carry, as ASCII, the vendor id followed by the password the lock was built
        // with.
        assertEquals("A1B2C34829", new String(frame, 7, 10));
        assertEquals('0', frame[17]);
        assertEquals(0x20, frame[18]);
        int sum = 0;
        for (int i = 2; i < 25; i++) {
            sum += frame[i] & 0xFF;
        }
        // The check byte is the negation of the low byte of the sum of bytes 2 to 24, and 0x10 is
        // taken off if the result exceeds 0xF0. A low byte of 0x05 gives 0xFB, which is expected
        // as 0xEB; a low byte of 0x30 gives 0xD0, which is kept.
        int checksum = (0x100 - (sum & 0xFF)) & 0xFF;
        assertEquals(checksum > 0xF0 ? checksum - 0x10 : checksum, frame[25] & 0xFF);
        assertArrayEquals(new byte[] {(byte) 0xf2, '/'}, Arrays.copyOfRange(frame, 26, 28));
    }

    @Test
    public void replyBytesGivePasswordErrorLockStateAndBattery() throws Exception {
        // host.api holds a different password from the one this lock has, so the lock answers with
        // a password error.
        host.api.register(new B80Lock(MAC, "A1B2C3", "000000", true));
        B80Lock lock = new B80Lock(MAC, "A1B2C3", "482913", true);
        lock.batteryMillivolts = 3712;
        lock.advertise();
        Recorder recorder = new Recorder();

        recorder.controller("b80", "A1B2C3", MAC, host.api).openLock();

        assertTrue(recorder.await("BleBatteryLevel mv 3712", 5));
        assertTrue(recorder.calls.contains("BleLogEvent error Password error"));
        assertTrue(recorder.calls.contains("BleLockState locked"));
        assertTrue(lock.locked);
        assertTrue(AppHost.until(() -> String.join("", host.api.bodies("/v7/hardware/ble/log")).contains("\"type\":\"Unlock Failure\""), 5));
    }
}

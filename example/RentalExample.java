import BLEScanner.AppHost;

import hardware.AxaLock;
import hardware.B80Lock;
import hardware.DesiLock;
import hardware.Lock;
import hardware.MisanorLock;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the React Native app's part in one rental request. -Dvendor= picks the lock
 * (axa, axav2, b80, desi, misanor; b80 by default) and -Daction= the request (open by default,
 * close, or anything else to read the lock's state); the lock starts locked, or unlocked for a
 * close. It prints every event sent to JavaScript and every request the hardware API stand-in
 * received, then disconnects.
 *
 * mvn -q test -Dtest=RentalExample -Dvendor=desi -Daction=close
 */
@RunWith(RobolectricTestRunner.class)
public class RentalExample {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void rental() throws Exception {
        String vendor = System.getProperty("vendor", "b80");
        String action = System.getProperty("action", "open");
        boolean locked = !action.equalsIgnoreCase("close");
        Lock lock;
        switch (vendor.toLowerCase()) {
            case "axa":
            case "axav2":
                lock = new AxaLock("E0:3A:7C:10:20:30", "7C1020", vendor.equalsIgnoreCase("axa") ? AxaLock.V1_ADVERTISED
                        : AxaLock.V2_ADVERTISED, "0a1b2c3d4e5f-60718293a4b5", "c0ffee01", locked ? 0x11 : 0x80);
                break;
            case "desi":
                lock = new DesiLock("D4:36:39:00:11:22", "U40187", "K7Q2", locked);
                break;
            case "misanor":
                lock = new MisanorLock("F1:E2:D3:C4:B5:A6", "00112233445566778899aabbccddeeff", locked);
                break;
            default:
                lock = new B80Lock("C4:7F:51:A1:B2:C3", "A1B2C3", "482913", locked);
        }
        host.api.register(lock);
        lock.advertise();

        System.out.println("duringRentalUnlock " + vendor + " " + action);
        host.rental(vendor, lock.device.getAddress(), lock.vendorId, action);
        host.await("LockStateUpdateEvent", 5);
        host.scanner.disconnect();
        host.runFor(1);

        for (int i = 0; i < host.eventNames.size(); i++) {
            System.out.println("event " + host.eventNames.get(i) + " " + host.events.get(i));
        }
        for (RecordedRequest request : host.api.received) {
            System.out.println("API received " + request.getMethod() + " " + request.getPath() + " "
                    + request.getBody().clone().readUtf8());
        }
    }
}

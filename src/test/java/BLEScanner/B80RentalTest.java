package BLEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import hardware.B80Lock;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class B80RentalTest {

    private AppHost host;
    private B80Lock lock;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        lock = new B80Lock("C4:7F:51:A1:B2:C3", "A1B2C3", "482913", true);
        host.api.register(lock);
        lock.advertise();
    }

    @After
    public void tearDown() throws Exception {
        host.api.stop();
    }

    @Test
    public void openUnlocksTheLock() throws Exception {
        host.rental("b80", "c4:7f:51:a1:b2:c3", "A1B2C3", "open");

        Map<String, Object> state = host.await("LockStateUpdateEvent", 10);
        assertNotNull(state);
        assertEquals(false, state.get("locked"));
        assertEquals("unlocked", state.get("message"));
        assertEquals(false, lock.locked);
        assertEquals("UI_STATE_UNLOCK_SEQUENCE_HAVE_GOOD_RIDE",
                host.all("UpdateUnlockStateEvent").get(0).get("checkoutUIState"));
    }
}

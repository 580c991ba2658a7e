/*
 * Checks that a base URL stored through host.urlModule is the one MisanorRestClient builds request
 * URLs from, and that the client falls back to a built-in base when none is stored.
 */
package BLEScanner;

import static org.junit.Assert.assertEquals;

import Cloud.MisanorRestClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlModuleTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void setUrlIsWhatTheRestClientUses() throws Exception {
        // Removing the stored url leaves getAbsoluteUrl only its built-in base, which the next
        // assertion pins down.
        host.context.getSharedPreferences("Misanor_Settings", 0).edit().remove("url").commit();
        assertEquals("https://api.service.example/user/v3/module/recordscan",
                MisanorRestClient.getAbsoluteUrl(host.context, MisanorRestClient.POST_SCAN_RECORD_URL));

        host.urlModule.setUrl("http://127.0.0.1:9/user/v5");

        assertEquals("http://127.0.0.1:9/user/v5/",
                host.context.getSharedPreferences("Misanor_Settings", 0).getString("url", null));
        assertEquals("http://127.0.0.1:9/user/v5/module/recordscan",
                MisanorRestClient.getAbsoluteUrl(host.context, "module/recordscan"));
    }
}

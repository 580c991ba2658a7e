package BLEScanner;

import static org.junit.Assert.assertEquals;

import Cloud.MisanorRestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlModuleTest {

    @Test
    public void setUrlIsWhatTheRestClientUses() throws Exception {
        assertEquals("https://api.service.example/user/v3/module/recordscan",
                MisanorRestClient.getAbsoluteUrl(RuntimeEnvironment.getApplication(), MisanorRestClient.POST_SCAN_RECORD_URL));

        AppHost host = new AppHost();
        host.urlModule.setUrl("http://127.0.0.1:9/user/v5");

        assertEquals("http://127.0.0.1:9/user/v5/",
                host.context.getSharedPreferences("Misanor_Settings", 0).getString("url", null));
        assertEquals("http://127.0.0.1:9/user/v5/module/recordscan",
                MisanorRestClient.getAbsoluteUrl(host.context, "module/recordscan"));
        host.api.stop();
    }
}

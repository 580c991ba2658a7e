/*
 * Runs MisanorRestClient's post and put against host.api, which records each request, and checks
 * the method, path, body and headers that arrive. It also checks that an unreachable base URL
 * reaches the handler's failure callback. Each outcome lands in the answers list as one line, and
 * the tests wait on the size of that list before they read the recorded request.
 */
package Cloud;

import static org.junit.Assert.assertEquals;

import BLEScanner.AppHost;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MisanorRestClientTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Filled from the handler's callbacks with one entry per finished request, such as "success
     * 200" or "failure 0".
     */
    private final List<String> answers = new ArrayList<>();
    private final AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            answers.add("success " + statusCode);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            answers.add("failure " + statusCode);
        }
    };

    /**
     * Polls through AppHost.until for at most 5 s until count answers have come. Reading host.api
     * before then could find the request still missing.
     */
    private void awaitAnswers(int count) throws InterruptedException {
        AppHost.until(() -> answers.size() >= count, 5);
    }

    private RecordedRequest last() {
        // The newest request host.api received. It is only valid after an awaited answer, because
        // an empty list makes the index -1.
        return host.api.received.get(host.api.received.size() - 1);
    }

    @Test
    public void postAndPutSendJsonWithBasicAuthToTheApiUrl() throws Exception {
        MisanorRestClient.post(MisanorRestClient.POST_SCAN_RECORD_URL, host.context, new StringEntity("{\"mac\":\"E0:3A\"}"),
                AppHost.PHONE, AppHost.USER_TOKEN, handler);
        awaitAnswers(1);

        assertEquals("POST /user/v5/module/recordscan", last().getMethod() + " " + last().getPath());
        // Cloned because readUtf8 consumes the buffer, which would leave the body empty for any
        // later read.
        assertEquals("{\"mac\":\"E0:3A\"}", last().getBody().clone().readUtf8());
        assertEquals(Credentials.basic(AppHost.PHONE, AppHost.USER_TOKEN), last().getHeader("Authorization"));
        assertEquals("application/json", last().getHeader("Accept"));

        MisanorRestClient.put(MisanorRestClient.REQUEST_UNLOCK_KEY_URL, host.context, new StringEntity("{}"),
                AppHost.PHONE, AppHost.USER_TOKEN, handler);
        awaitAnswers(2);

        assertEquals("PUT /user/v5/rental/during/ble/requestkey", last().getMethod() + " " + last().getPath());
        assertEquals("application/json", last().getHeader("Content-Type"));
        assertEquals("[success 200, success 200]", answers.toString());
    }

    @Test
    public void aRequestThatFailsReachesTheFailureCallback() throws Exception {
        // Nothing answers on this loopback address, so the post fails without an HTTP response and
        // the handler sees status 0.
        host.urlModule.setUrl("http://127.0.0.1:1/user/v5/");

        MisanorRestClient.post(MisanorRestClient.POST_SCAN_RECORD_URL, host.context, new StringEntity("{}"),
                AppHost.PHONE, AppHost.USER_TOKEN, handler);
        awaitAnswers(1);

        assertEquals("[failure 0]", answers.toString());
    }
}

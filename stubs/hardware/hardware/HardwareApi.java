// Stand-in for the hardware API (a server that commands the locks, not rebuilt): an HTTP server on
// 127.0.0.1 that answers the requests the handlers make, from the locks registered with it (by
// vendor id, or by MAC for a Misanor lock), in the payload shape the code parses
// (data.ble_action.cmd.message). A lock it does not know gets an error payload, and a request
// without credentials a Basic auth challenge. It takes BLE log
// batches, refusing them while refusesLogs is set, answers the user API's other posts with an empty
// JSON object, and keeps every request it received.
package hardware;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class HardwareApi extends Dispatcher {

    private static final String HARDWARE = "/v7/hardware/";

    public final List<RecordedRequest> received = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean refusesLogs;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    public HardwareApi() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    /** The hardware base URL, as BLEScannerModule derives it from ".../user/v5/". */
    public String hardwareBaseUrl() {
        return url("/user/v5/").replace("/user/v5/", "");
    }

    public void register(Lock lock) {
        locks.put(lock.device.getAddress(), lock);
        if (lock.vendorId != null) {
            locks.put(lock.vendorId, lock);
        }
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The bodies of the requests received on a path, in order. */
    public List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        for (RecordedRequest request : new ArrayList<>(received)) {
            if (request.getPath().equals(path)) {
                bodies.add(request.getBody().clone().readUtf8());
            }
        }
        return bodies;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        if (request.getHeader("Authorization") == null) {
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"hardware\"");
        }
        String path = request.getPath();
        if (path.equals(HARDWARE + "ble/log")) {
            return new MockResponse().setResponseCode(refusesLogs ? 503 : 200);
        }
        if (!path.startsWith(HARDWARE)) {
            return new MockResponse().setBody("{}");
        }
        JsonObject asked = JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
        String lockId = asked.has("mac") ? asked.get("mac").getAsString().toUpperCase() : asked.get("vendor_id").getAsString();
        Lock lock = locks.get(lockId);
        String action = path.substring(HARDWARE.length());
        JsonObject message = lock == null ? null : lock.apiMessage(action);
        JsonObject payload = new JsonObject();
        if (message == null) {
            payload.addProperty("type", "error");
            payload.addProperty("error_type", "unknown_lock");
            payload.addProperty("error_description", "No lock " + lockId + " for " + action);
            return new MockResponse().setResponseCode(404).setBody(payload.toString());
        }
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", action);
        cmd.add("message", message);
        JsonObject bleAction = new JsonObject();
        bleAction.addProperty("status", "pending");
        bleAction.add("cmd", cmd);
        JsonObject data = new JsonObject();
        data.addProperty("hardware_id", lockId);
        data.add("ble_action", bleAction);
        payload.addProperty("type", "success");
        payload.add("data", data);
        return new MockResponse().setBody(payload.toString());
    }
}

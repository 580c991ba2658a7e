/*
 * Holds one log entry as posted to the server, with the field names as JSON keys; the payload
 * constructor copies a queued LogPayload and drops handler, sequence and vendorSerialNumber.
 */
package co.misanor.movaticble.services;

import com.google.gson.Gson;

public class LogEvent {

    String recorded_at;
    String type;
    String message;
    String mac;
    String vendor_id;

    public LogEvent(String recorded_at, String type, String message, String mac, String vendor_id) {
        this.recorded_at = recorded_at;
        this.type = type;
        this.message = message;
        this.mac = mac;
        this.vendor_id = vendor_id;
    }

    public LogEvent(LogPayload payload) {
        Gson gson = new Gson();
        this.recorded_at = payload.created;
        this.type = payload.type;
        // The map becomes one JSON string, not a nested object; a null or empty map gives null.
        this.message = (payload.message != null && !payload.message.isEmpty())?gson.toJson(payload.message):null;
        this.mac = payload.mac;
        this.vendor_id = payload.vendorId;
    }

}

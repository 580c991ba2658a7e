/*
 * Gson form of one queued .logfile; LogService.log fills every field and the names become JSON
 * keys.
 */
package co.misanor.movaticble.services;

import java.util.Map;

public class LogPayload {

    String created;
    String handler;
    int sequence;
    String type;
    String mac;
    String vendorId;
    String vendorSerialNumber;
    Map<String,String> message;

}

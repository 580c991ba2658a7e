/*
 * Body of an axa payload: BLE action, remote action, hardware id.
 */
package co.misanor.movaticble.axa;

class Data {
    BleAction ble_action;
    String hardware_id;
    RemoteAction remote_action;
}

/*
 * Body of a b80 payload: BLE action, remote action, hardware id.
 */
package co.misanor.movaticble.b80;

class Data {
    BleAction ble_action;
    String hardware_id;
    RemoteAction remote_action;
}

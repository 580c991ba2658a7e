/*
 * Body of a misanor payload: BLE action, remote action, hardware id.
 */
package co.misanor.movaticble.misanor;

class Data {
    BleAction ble_action;
    String hardware_id;
    RemoteAction remote_action;
}

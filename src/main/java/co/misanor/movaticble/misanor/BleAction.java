/*
 * Package-private BLE action: a command plus a status string.
 */
package co.misanor.movaticble.misanor;

class BleAction {
    Cmd cmd;
    String status;
}

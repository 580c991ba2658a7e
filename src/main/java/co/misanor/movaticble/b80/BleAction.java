package co.misanor.movaticble.b80;

/**
 * Package-private; same shape as BleAction in the axa, desi and misanor packages.
 */
class BleAction {
    Cmd cmd;
    String status;
}

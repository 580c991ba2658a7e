package co.misanor.movaticble.axa;

/**
 * Package-private; the b80, desi and misanor packages each declare their own BleAction.
 */
class BleAction {
    Cmd cmd;
    String status;
}

package co.misanor.movaticble.axa;

/**
 * Package-private; the b80, desi and misanor packages declare identical copies.
 */
class RemoteAction {
    String response;
    String status;
}

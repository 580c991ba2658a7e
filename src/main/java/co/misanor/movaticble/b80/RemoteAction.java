package co.misanor.movaticble.b80;

/**
 * Identical to RemoteAction in the axa, desi and misanor packages.
 */
class RemoteAction {
    String response;
    String status;
}

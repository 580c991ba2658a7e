package co.misanor.movaticble.desi;

/**
 * Identical to RemoteAction in the axa, b80 and misanor packages.
 */
class RemoteAction {
    String response;
    String status;
}

/*
 * Plain holder for a status string and a response string.
 */
package co.misanor.movaticble.misanor;

class RemoteAction {
    String status;
    String response;
}

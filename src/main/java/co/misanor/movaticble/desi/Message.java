/*
 * Message body holding only the command text for a desi command.
 */
package co.misanor.movaticble.desi;

class Message {
    String command;
}

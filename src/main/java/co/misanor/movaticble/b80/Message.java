/*
 * Message body holding only the password for a b80 command.
 */
package co.misanor.movaticble.b80;

class Message {
    String password;
}

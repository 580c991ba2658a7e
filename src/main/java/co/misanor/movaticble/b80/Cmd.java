/*
 * Command string whose message carries the b80 password.
 */
package co.misanor.movaticble.b80;

class Cmd {
    String cmd;
    Message message;
}

/*
 * Command string whose message carries a desi command string.
 */
package co.misanor.movaticble.desi;

class Cmd {
    String cmd;
    Message message;
}

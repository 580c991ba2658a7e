/*
 * Pairs a command string with the axa key fields as its message.
 */
package co.misanor.movaticble.axa;

class Cmd {
    String cmd;
    AxaKeys message;
}

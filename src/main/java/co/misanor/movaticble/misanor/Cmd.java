/*
 * Command string whose message carries the misanor unlock code.
 */
package co.misanor.movaticble.misanor;

class Cmd {
    String cmd;
    Message message;
}

/*
 * Key fields carried as the message of an axa Cmd.
 */
package co.misanor.movaticble.axa;

public class AxaKeys {
    String eKey;
    Boolean eKeyOptional;
    String passkey;
}

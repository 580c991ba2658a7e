/*
 * Top-level b80 payload: a data body plus error and type strings.
 */
package co.misanor.movaticble.b80;

public class B80PasswordPayload {
    Data data;
    String error_description;
    String error_type;
    String type;
}

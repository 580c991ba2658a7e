/*
 * Top-level desi payload: a data body plus error and type strings.
 */
package co.misanor.movaticble.desi;

public class DesiCommandPayload {
    Data data;
    String error_description;
    String error_type;
    String type;
}

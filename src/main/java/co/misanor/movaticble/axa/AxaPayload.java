package co.misanor.movaticble.axa;

/**
 * Same layout as the b80, desi and misanor payloads; only the type of Cmd's message differs.
 */
public class AxaPayload {
    Data data;
    String error_description;
    String error_type;
    String type;
}

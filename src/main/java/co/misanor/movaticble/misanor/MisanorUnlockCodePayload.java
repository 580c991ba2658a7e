/*
 * Gson shape of the unlock-code reply, with the code nested under data.
 */
package co.misanor.movaticble.misanor;

public class MisanorUnlockCodePayload {

    Data data;
    String type;
    String error_type;
    String error_description;
   }

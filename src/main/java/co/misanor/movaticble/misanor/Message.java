package co.misanor.movaticble.misanor;

/**
 * Kept as a String; MisanorBLE.fireSolenoid accepts only a 32-character hex code.
 */
class Message {
    String unlockCode;
}

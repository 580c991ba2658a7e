package co.misanor.movaticble;

/**
 * Severity of a message sent through IBleControllerCallback.BleLogEvent.
 */
public enum BleEventSeverity {
    error,
    verbose
}

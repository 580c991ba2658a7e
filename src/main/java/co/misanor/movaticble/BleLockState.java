package co.misanor.movaticble;

/**
 * Lock state reported by the handlers. Its name reaches JavaScript as the event's "message".
 */
public enum BleLockState {
    locked,
    locked_with_plugin_locked,
    unlocked,
    locking,
    unlocking
}

/*
 * Lists the kinds of events passed to LogService.log. Only the text that
 * LogService.eventDescription maps a constant to is stored and sent, as the payload type, so
 * renaming a constant leaves the posted text unchanged, while a new constant needs its own case
 * there or it is sent as "UNKNOWN EVENT TYPE".
 */
package co.misanor.movaticble.services;

public enum LogEventType {
    startScan, stopScan, startOpenLock, startCloseLock, queryLockStatus, startInstallLock, unlockSuccess,
    unlockFailed, reportVoltage, reportVersion, fetchUnlockCode, fetchUnlockCodeSuccess,
    fetchUnlockCodeFailure, timeout, deviceDiscovered, connectToDevice, deviceConnected, deviceDisconnected,
    deviceConfigured, lockStateLocked, lockStateLocking, lockStateUnlocking, lockStateUnlocked,
    unsupportedLockState, bleTeardown, blePowerOn, blePowerOff, bleReset, bleStateSyncing,
    bleUnauthorized, bleUnsupported, bleStateUnknown, bleFoundControlCharacteristic,
    bleFoundStateCharacteristic, bleStateCharacteristicUpdated, bleFoundAllCharacteristics,
    bleWriteCharacteristic, bleWriteCharacteristicSuccess, bleWriteCharacteristicFailure,
    bleReadCharacteristic, solenoidStateChange, solenoidStateRead, messageCountRead,
    macAddressRead, updateState, receivedKeys, keyDecodeError, receivedDeviceKey,
    buttonPressed, buttonReleased, pluginStateLocked, pluginStateInserted, pluginStateNotInserted,
    unsupportedPluginState
}

/*
 * The contract each vendor implementation fulfils. It has configuration setters that
 * BleControllerBuilder fills before use, and commands that BleController forwards: unlockLock,
 * lockLock, checkIfUnlocked, disconnectPeripheral and tearDownBle.
 */
package co.misanor.movaticble;

/**
 * One vendor's way of scanning for, connecting to and commanding its lock.
 */
public interface BleHandlerInterface {

    void installLock();

    void beginScan();

    void stopScan();

    void setBleMessage(String message);

    void disconnectPeripheral();

    void tearDownBle();

    void setVendorId(String vendorId);

    void setMacAddress(String macAddress);

    void unlockLock();

    void lockLock();

    void checkIfUnlocked();

    void setInRentalUnlockId(String inRentalUnlockId);

    void setUnlockCode(String unlockCode);

    void setEkey(String ekey);

    void setPhoneNumber(String phoneNumber);

    void setHardwareBaseUrl(String hardwareBaseUrl);

    void setToken(String token);
}

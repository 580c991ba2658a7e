/*
 * Forwards each call to the one vendor handler it wraps; checkIfLocked reaches checkIfUnlocked and
 * BleDisconnect reaches disconnectPeripheral. Only same-package code, such as
 * BleControllerBuilder.build(), can construct one.
 */
package co.misanor.movaticble;

/**
 * Hands each request on to the vendor handler that BleControllerBuilder made.
 */
public class BleController {

    private BleHandlerInterface mHandler;

    BleController(BleHandlerInterface handler) {
        mHandler = handler;
    }

    public void openLock() {
        mHandler.unlockLock();
    }

    public void closeLock() {
        mHandler.lockLock();
    }

    public void checkIfLocked() {
        mHandler.checkIfUnlocked();
    }

    public void tearDownBle() {
        mHandler.tearDownBle();
    }

    public void BleDisconnect() {
        mHandler.disconnectPeripheral();
    }
}

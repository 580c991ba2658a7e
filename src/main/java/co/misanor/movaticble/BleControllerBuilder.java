/*
 * Gathers a rental's settings through chained setters, which may be called in any order, and turns
 * them into a BleController around one vendor handler. Each setter only stores its value and
 * returns the builder. build() picks the handler class from the vendor name and constructs it with
 * the context and callback. It then passes the seven other values through the handler's setters
 * before wrapping it. A value that was never set reaches the handler as null.
 */
package co.misanor.movaticble;

import android.content.Context;

import co.misanor.movaticble.axa.AxaV1Implementation;
import co.misanor.movaticble.axa.AxaV2Implementation;
import co.misanor.movaticble.b80.B80implementation;
import co.misanor.movaticble.desi.DesiImplementation;
import co.misanor.movaticble.misanor.MisanorImplementation;

/**
 * Keeps the values in any order; build() makes the vendor's handler and hands each value on.
 */
public class BleControllerBuilder {

    private Context mContext;
    private IBleControllerCallback mCallback;
    private String mVendor;
    private String mUnlockCode;
    private String mMacAddress;
    private String mVendorId;
    private String mInRentalUnlockId;
    private String mPhoneNumber;
    private String mHardwareBaseUrl;
    private String mToken;

    public BleControllerBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public BleControllerBuilder setCallback(IBleControllerCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * The vendor name picks the handler class in build(). It has to be set first, because build()
     * calls equalsIgnoreCase on it and a null name throws NullPointerException there.
     */
    public BleControllerBuilder setHardwareBleHandler(String vendor) {
        mVendor = vendor;
        return this;
    }

    public BleControllerBuilder setUnlockCode(String unlockCode) {
        mUnlockCode = unlockCode;
        return this;
    }

    public BleControllerBuilder setMacAddress(String macAddress) {
        mMacAddress = macAddress;
        return this;
    }

    public BleControllerBuilder setVendorId(String vendorId) {
        mVendorId = vendorId;
        return this;
    }

    public BleControllerBuilder setInRentalUnlockId(String inRentalUnlockId) {
        mInRentalUnlockId = inRentalUnlockId;
        return this;
    }

    public BleControllerBuilder setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
        return this;
    }

    public BleControllerBuilder setHardwareBaseUrl(String hardwareBaseUrl) {
        mHardwareBaseUrl = hardwareBaseUrl;
        return this;
    }

    public BleControllerBuilder setToken(String token) {
        mToken = token;
        return this;
    }

    public BleController build() {
        // The vendor match ignores case, so "AXAv2" picks AxaV2Implementation. A name outside the
        // five leaves handler null, and the setVendorId call below then throws
        // NullPointerException.
        BleHandlerInterface handler = null;
        if (mVendor.equalsIgnoreCase("axa")) {
            handler = new AxaV1Implementation(mContext, mCallback);
        } else if (mVendor.equalsIgnoreCase("axav2")) {
            handler = new AxaV2Implementation(mContext, mCallback);
        } else if (mVendor.equalsIgnoreCase("b80")) {
            handler = new B80implementation(mContext, mCallback);
        } else if (mVendor.equalsIgnoreCase("desi")) {
            handler = new DesiImplementation(mContext, mCallback);
        } else if (mVendor.equalsIgnoreCase("misanor")) {
            handler = new MisanorImplementation(mContext, mCallback);
        }
        // Each value reaches the handler only after its constructor has run, so the constructor
        // cannot use any of them.
        handler.setVendorId(mVendorId);
        handler.setMacAddress(mMacAddress);
        handler.setUnlockCode(mUnlockCode);
        handler.setInRentalUnlockId(mInRentalUnlockId);
        handler.setPhoneNumber(mPhoneNumber);
        handler.setHardwareBaseUrl(mHardwareBaseUrl);
        handler.setToken(mToken);
        return new BleController(handler);
    }
}

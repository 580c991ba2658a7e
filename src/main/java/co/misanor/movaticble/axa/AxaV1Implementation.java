/*
 * Sets the UUIDs the base implementation works with, after super() returns; the advertised and
 * GATT service UUIDs are equal, and the state descriptor is the standard Bluetooth client
 * characteristic configuration descriptor.
 */
package co.misanor.movaticble.axa;

import android.content.Context;

import co.misanor.movaticble.IBleControllerCallback;

import java.util.UUID;

public class AxaV1Implementation extends AxaBaseImplementation {

    public AxaV1Implementation(Context context, IBleControllerCallback callback) {
        super(context, callback);

        mAdvertisedServiceUUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
        mServiceUUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
        mControlCharacteristicUUID = UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b");
        mStateCharacteristicUUID = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b");
        mStateDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}

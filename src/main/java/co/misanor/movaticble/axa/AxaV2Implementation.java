/*
 * Uses the same service, control, state and descriptor UUIDs as AxaV1Implementation, but
 * mAdvertisedServiceUUID here differs from mServiceUUID, so the two values must not be treated as
 * interchangeable.
 */
package co.misanor.movaticble.axa;

import android.content.Context;

import co.misanor.movaticble.IBleControllerCallback;

import java.util.UUID;

public class AxaV2Implementation extends AxaBaseImplementation {

    public AxaV2Implementation(Context context, IBleControllerCallback callback) {
        super(context, callback);

        mAdvertisedServiceUUID = UUID.fromString("8EC91523-F315-4F60-9FB8-838830DAEA50");
        mServiceUUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
        mControlCharacteristicUUID = UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b");
        mStateCharacteristicUUID = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b");
        mStateDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}

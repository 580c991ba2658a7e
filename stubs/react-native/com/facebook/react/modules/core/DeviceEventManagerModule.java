// Stand-in for React Native's DeviceEventManagerModule (the host app framework): its emitter is
// how native modules send device events to JavaScript.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}

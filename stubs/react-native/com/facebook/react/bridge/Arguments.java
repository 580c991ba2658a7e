// Stand-in for React Native's Arguments (the host app framework): makes the maps sent to
// JavaScript.
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableMap makeNativeMap(Map<String, Object> map) {
        WritableMap nativeMap = new WritableMap();
        nativeMap.mValues.putAll(map);
        return nativeMap;
    }
}

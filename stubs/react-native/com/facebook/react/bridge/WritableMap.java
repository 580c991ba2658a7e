// Stand-in for React Native's WritableMap (the host app framework): the values of a map sent to
// JavaScript, kept in the order they were put.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WritableMap {

    final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public WritableMap copy() {
        WritableMap copy = new WritableMap();
        copy.mValues.putAll(mValues);
        return copy;
    }

    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mValues);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}

// Stand-in for React Native's ReactApplicationContext (the host app framework): it wraps the
// app's Context, and its JavaScript modules are what whoever plays the host sets with
// setJSModule, so that a run can show the events the native modules emit.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {

    private final Map<Class<?>, Object> mJSModules = new HashMap<>();

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public <T> void setJSModule(Class<T> jsInterface, T module) {
        mJSModules.put(jsInterface, module);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mJSModules.get(jsInterface));
    }
}

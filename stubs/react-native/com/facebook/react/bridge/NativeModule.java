// Stand-in for React Native's NativeModule (the host app framework): a module that JavaScript
// reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();

    boolean canOverrideExistingModule();
}

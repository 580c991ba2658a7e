// Stand-in for React Native's ViewManager (the host app framework): only named by ReactPackage.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}

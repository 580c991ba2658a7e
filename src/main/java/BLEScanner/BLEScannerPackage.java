/*
 * Supplies React Native with this library's native modules and no view managers. It returns a
 * BLEScannerModule and a UrlModule built on the given context, and AppHost tells them apart by
 * getName().
 */
package BLEScanner;

import Utility.UrlModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The package the app hands to React Native: it registers "BLEScanner" and "UrlModule".
 */
public class BLEScannerPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Arrays.asList returns a fixed-size list, so adding a module to the result throws
    // UnsupportedOperationException.
    return Arrays.<NativeModule>asList(new BLEScannerModule(reactContext), new UrlModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }
}

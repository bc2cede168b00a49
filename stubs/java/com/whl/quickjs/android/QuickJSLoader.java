// Replacement for the QuickJS wrapper's loader (its native engine is served for no machine): the
// engine here is Mozilla Rhino, which has no native library to load.
package com.whl.quickjs.android;

public final class QuickJSLoader {
  private QuickJSLoader() {}

  public static void init() {}
}

// Replacement for the QuickJS wrapper's JSCallFunction (its native engine is served for no machine):
// a Java function callable from JavaScript, its arguments arriving as Java values.
package com.whl.quickjs.wrapper;

public interface JSCallFunction {
  Object call(Object... args);
}

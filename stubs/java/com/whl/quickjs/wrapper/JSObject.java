// Replacement for the QuickJS wrapper's JSObject (its native engine is served for no machine): here
// only the global object, on Mozilla Rhino.
package com.whl.quickjs.wrapper;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class JSObject {
  private final QuickJSContext context;

  JSObject(QuickJSContext context) {
    this.context = context;
  }

  public void setProperty(String name, JSCallFunction function) {
    ScriptableObject.putProperty(context.scope(), name, context.toJsFunction(function));
  }

  public JSFunction getJSFunction(String name) {
    Object value = ScriptableObject.getProperty(context.scope(), name);
    return value instanceof Function ? new JSFunction(context, (Function) value) : null;
  }
}

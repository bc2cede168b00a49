// Replacement for the QuickJS wrapper's JSFunction (its native engine is served for no machine),
// running on Mozilla Rhino.
package com.whl.quickjs.wrapper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSFunction {
  private final QuickJSContext context;
  private final Function function;

  JSFunction(QuickJSContext context, Function function) {
    this.context = context;
    this.function = function;
  }

  public Object call(Object... args) {
    return context.run(cx -> {
      Scriptable scope = context.scope();
      Object[] jsArgs = new Object[args.length];
      for (int i = 0; i < args.length; i++) jsArgs[i] = Context.javaToJS(args[i], scope);
      return function.call(cx, scope, scope, jsArgs);
    });
  }
}

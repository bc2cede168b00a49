// Replacement for the QuickJS wrapper's QuickJSContext (its native engine is served for no
// machine), handing the JavaScript work to Mozilla Rhino. As with QuickJS: strings come back as
// String, numbers as numbers, booleans as Boolean, undefined and null as null; a JS error throws;
// promise jobs run before evaluate or a call returns; each context keeps its own globals.
package com.whl.quickjs.wrapper;

import java.util.function.Function;
import java.util.regex.Pattern;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class QuickJSContext {
  public interface Console {
    void log(String info);

    void info(String info);

    void warn(String info);

    void error(String info);
  }

  private final ScriptableObject scope;
  private final JSObject globalObject = new JSObject(this);

  private QuickJSContext() {
    scope = (ScriptableObject) run(Context::initStandardObjects);
  }

  public static QuickJSContext create() {
    return new QuickJSContext();
  }

  /** Rhino has no `for (const ...)` loop head; it gets the `let` head, which binds the same way. */
  private static final Pattern FOR_CONST = Pattern.compile("\\bfor\\s*\\(\\s*const\\s");

  public Object evaluate(String script) {
    String source = FOR_CONST.matcher(script).replaceAll("for (let ");
    return run(cx -> cx.evaluateString(scope, source, "eval.js", 1, null));
  }

  public JSObject getGlobalObject() {
    return globalObject;
  }

  public void setConsole(Console console) {
    run(cx -> {
      Scriptable object = cx.newObject(scope);
      ScriptableObject.putProperty(object, "log", toJsFunction(args -> { console.log(join(args)); return null; }));
      ScriptableObject.putProperty(object, "info", toJsFunction(args -> { console.info(join(args)); return null; }));
      ScriptableObject.putProperty(object, "warn", toJsFunction(args -> { console.warn(join(args)); return null; }));
      ScriptableObject.putProperty(object, "error", toJsFunction(args -> { console.error(join(args)); return null; }));
      ScriptableObject.putProperty(scope, "console", object);
      return null;
    });
  }

  /**
   * Does nothing in this stub; in QuickJS, destroy frees the native context, which cannot be used
   * after it.
   */
  public void destroy() {}

  Scriptable scope() {
    return scope;
  }

  /** Runs an action in a Rhino context; the outermost one also runs the promise jobs it queued. */
  Object run(Function<Context, Object> action) {
    boolean outermost = Context.getCurrentContext() == null;
    Context cx = Context.enter();
    try {
      cx.setLanguageVersion(Context.VERSION_ES6);
      cx.setInterpretedMode(true);
      Object result = toJava(action.apply(cx));
      if (outermost) cx.processMicrotasks();
      return result;
    } catch (RhinoException e) {
      throw new RuntimeException(e.details(), e);
    } finally {
      Context.exit();
    }
  }

  BaseFunction toJsFunction(JSCallFunction function) {
    return new BaseFunction() {
      @Override
      public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
        Object[] javaArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) javaArgs[i] = toJava(args[i]);
        return Context.javaToJS(function.call(javaArgs), scope);
      }
    };
  }

  private static Object toJava(Object value) {
    if (value == null || value instanceof Undefined) return null;
    if (value instanceof CharSequence) return value.toString();
    if (value instanceof Wrapper) return ((Wrapper) value).unwrap();
    return value;
  }

  private static String join(Object[] args) {
    StringBuilder out = new StringBuilder();
    for (Object arg : args) {
      if (out.length() > 0) out.append(' ');
      out.append(Context.toString(arg));
    }
    return out.toString();
  }
}

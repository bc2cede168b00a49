// Stand-in for Flutter's PlatformViewRegistry (the Flutter embedding is the host). createView is
// what Dart's platform view widget does: it builds a view from the factory registered for the type.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private int nextViewId;

  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    // A repeated type replaces the old factory here; Flutter returns false.
    factories.put(viewTypeId, factory);
    return true;
  }

  public PlatformView createView(Context context, String viewTypeId, Object args) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    if (factory == null) throw new IllegalStateException("No factory for view type " + viewTypeId);
    return factory.create(context, nextViewId++, args);
  }
}

// Stand-in for Flutter's FlutterEngine (the Flutter embedding is the host): no Dart VM, only the
// messenger, the plugin registry and the platform view registry.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    // The context is unused here; Flutter's engine uses it to start Dart.
    plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(dartExecutor, platformViewRegistry));
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public PlatformViewRegistry getPlatformViewRegistry() {
    return platformViewRegistry;
  }

  public void destroy() {
    plugins.removeAll();
  }
}

// Stand-in for Flutter's PlatformViewFactory (the Flutter embedding is the host); creation
// arguments arrive already decoded.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
  public abstract PlatformView create(Context context, int viewId, Object args);
}

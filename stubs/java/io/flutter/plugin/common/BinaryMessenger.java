// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is the host): carries method calls
// by channel name instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets (or, with null, clears) the native handler for calls that Dart sends on a channel. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Sends a call from native code to the Dart side. */
  void send(String channel, MethodCall call);
}

// Stand-in for Flutter's DartExecutor (the Flutter embedding is the host). It is the messenger and
// also the Dart end: dartCall is a call that Dart sends on a channel, and the DartReceiver gets
// what native code sends with invokeMethod.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  public interface DartReceiver {
    void receive(String channel, MethodCall call);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartReceiver receiver;

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call) {
    if (receiver != null) receiver.receive(channel, call);
  }

  public void setDartReceiver(DartReceiver receiver) {
    this.receiver = receiver;
  }

  /** A call from Dart: with no handler on the channel it answers notImplemented, as Flutter does. */
  public void dartCall(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      // Flutter also sends the stack trace here; this stub sends none.
      result.error("error", e.getMessage(), null);
    }
  }
}

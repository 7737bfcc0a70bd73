// Stand-in for the Flutter engine's messenger: channels register their call handlers with it, and the
// host (stubs.flutter.FlutterHost) delivers the calls to them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler of a channel, or removes it when handler is null. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}

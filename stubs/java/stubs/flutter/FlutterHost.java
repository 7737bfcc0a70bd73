// Stand-in for the Flutter engine that loads a plug-in (the Dart side and the engine are not rebuilt):
// a plain host that attaches plug-ins, delivers method calls to their channels and collects the replies.
package stubs.flutter;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterHost implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public FlutterHost(Context applicationContext) {
        binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, this);
    }

    public void attach(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(binding);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Delivers a call to the channel's handler; the reply arrives in the returned Reply, maybe later. */
    public Reply invoke(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Collects one reply: a value, an error, or "not implemented". */
    public static class Reply implements MethodChannel.Result {
        private volatile boolean done;
        private volatile boolean implemented = true;
        private volatile Object value;
        private volatile String errorCode;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            value = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            implemented = false;
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isImplemented() {
            return implemented;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public Object getValue() {
            return value;
        }
    }
}

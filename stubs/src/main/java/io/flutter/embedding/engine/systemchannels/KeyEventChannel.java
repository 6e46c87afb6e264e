// Stand-in for the part of Flutter's KeyEventChannel that PluginMethodHandler's key role names.
package io.flutter.embedding.engine.systemchannels;

public class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}

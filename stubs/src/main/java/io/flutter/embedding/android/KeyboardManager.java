// Stand-in for the part of Flutter's KeyboardManager that PluginMethodHandler's key role names.
package io.flutter.embedding.android;

public class KeyboardManager {
    public interface Responder {
        interface OnKeyEventHandledCallback {
            void onKeyEventHandled(boolean canHandleEvent);
        }
    }
}

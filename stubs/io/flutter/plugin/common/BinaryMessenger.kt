// Stand-in for the Flutter engine's messenger (Flutter is another program, not served on Maven
// Central): keeps each channel's handler by name; send is a call from the Flutter side.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that moves encoded ByteBuffers; this one stores
 * MethodCallHandlers directly.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The names of the channels that have a handler. */
    val channels: Set<String> get() = handlers.keys

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Hands [call] to the handler of [channel]; a channel without one answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}

// Stand-in for the Flutter embedding's MethodChannel (Flutter is another program, not served on
// Maven Central): registers a handler on the messenger under the channel's name.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /**
     * Takes no null, unlike Flutter's, where null removes the channel's handler.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to one call, given back to the Flutter side. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

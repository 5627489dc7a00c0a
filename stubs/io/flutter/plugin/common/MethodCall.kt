// Stand-in for the Flutter embedding's MethodCall (Flutter is another program, not served on
// Maven Central): a method name and its arguments, as the Flutter side sends them.
package io.flutter.plugin.common

/**
 * Arguments that are not a map give null in argument(), where Flutter's throws ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

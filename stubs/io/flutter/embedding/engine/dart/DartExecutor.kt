// Stand-in for the Flutter engine's DartExecutor (Flutter is another program, not served on Maven
// Central): runs no Dart code; it only carries the messenger that channels register on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes nothing, unlike Flutter's DartExecutor, which needs a FlutterJNI and an AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

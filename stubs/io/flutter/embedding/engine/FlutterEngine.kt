// Stand-in for the Flutter engine (another program, not served on Maven Central): renders nothing
// and runs no Dart code; it only carries the executor whose messenger channels register on.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's FlutterEngine, whose constructors all need one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

// Stand-in for the Flutter embedding's FlutterActivity (Flutter is another program, not served on
// Maven Central): shows no Flutter UI; on create it makes an engine and lets the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** The real one registers the app's Flutter plug-ins; there are none here. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

// Stand-in for Flutter's engine (its Android embedding), which no registry here serves.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine(this))
    }

    /**
     * Flutter's version registers generated plugins; this one does nothing.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

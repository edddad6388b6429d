// Stand-in for Flutter's engine and its cache, which no registry here serves. It runs no Dart.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's, this engine loads no native code.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class FlutterEngineCache {
    companion object {
        private val instance = FlutterEngineCache()

        fun getInstance() = instance
    }

    private val engines = HashMap<String, FlutterEngine?>()

    fun put(engineId: String, engine: FlutterEngine?) = engines.put(engineId, engine)

    fun get(engineId: String) = engines[engineId]
}

// Stand-in for Flutter's engine, which no registry here serves: this "Dart side" logs and keeps
// each method call it receives.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger {
    val received = mutableListOf<String>()
    val binaryMessenger: BinaryMessenger get() = this

    /**
     * Flutter's send takes encoded bytes and an optional reply callback.
     */
    override fun send(channel: String, method: String, arguments: Any?) {
        val call = "$channel $method $arguments"
        Log.d("Dart", call)
        received.add(call)
    }
}

/*
 * Keeps the engine this activity configures in the process-wide engine cache, under the bridge's
 * id and after the base setup, so a service without an activity reference can look it up.
 */
package com.melvitec.offline.ringtone.alarm_music

import flutterbridge.FlutterMediaBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // MusicService finds the engine here to forward the session's controls to Dart.
        FlutterEngineCache.getInstance().put(FlutterMediaBridge.ENGINE_ID, flutterEngine)
    }
}

/*
 * Turns each media transport command into a method call of the same name on one fixed channel of
 * the cached engine. getEngine returns null until an activity has put an engine in the cache, so
 * callers must check it before using the command methods, which all take a non-null engine.
 */
package flutterbridge

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * Hands the media session's transport controls to the Dart player over one method channel.
 */
object FlutterMediaBridge {
    const val ENGINE_ID = "main_engine"
    private const val CHANNEL = "com.melvitec.offline.ringtone.alarm_music/media"

    fun getEngine(): FlutterEngine? = FlutterEngineCache.getInstance().get(ENGINE_ID)

    fun play(engine: FlutterEngine) = invoke(engine, "play")

    fun pause(engine: FlutterEngine) = invoke(engine, "pause")

    fun stop(engine: FlutterEngine) = invoke(engine, "stop")

    fun seekTo(engine: FlutterEngine, position: Long) = invoke(engine, "seekTo", position)

    fun skipToNext(engine: FlutterEngine) = invoke(engine, "skipToNext")

    fun skipToPrevious(engine: FlutterEngine) = invoke(engine, "skipToPrevious")

    /**
     * A channel object is made for each call rather than kept, and only seekTo passes an argument;
     * every other command sends null.
     */
    private fun invoke(engine: FlutterEngine, method: String, arguments: Any? = null) {
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).invokeMethod(method, arguments)
    }
}

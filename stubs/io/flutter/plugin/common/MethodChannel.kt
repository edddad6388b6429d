// Stand-in for Flutter's engine, which no registry here serves: messages reach the Dart side as
// plain method calls, not encoded.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, method: String, arguments: Any?)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * No result callback; Flutter's three-argument overload returns Dart's reply.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, method, arguments)
}

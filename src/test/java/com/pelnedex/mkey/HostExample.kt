/*
 * The host example plays the Flutter engine's part under Robolectric: it sends each input line,
 * "method key=value ...", on channel mkey and prints the method and its reply.
 */
package com.pelnedex.mkey

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/** MkeyPlugin attached as the engine attaches it. */
class Engine {
  private val messenger = BinaryMessenger()
  private val binding = FlutterPlugin.FlutterPluginBinding { messenger }
  private val plugin = MkeyPlugin().apply {
    onAttachedToEngine(binding)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    onAttachedToActivity { activity }
  }

  /** The reply, or "notImplemented". */
  fun call(method: String, vararg arguments: Pair<String, String>): Any? {
    var reply: Any? = null
    messenger.send("mkey", MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
      override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
  }

  fun detach() {
    plugin.onDetachedFromActivity()
    plugin.onDetachedFromEngine(binding)
  }
}

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val engine = Engine()
    generateSequence(::readLine).map { it.split(' ').filter(String::isNotEmpty) }.filter { it.isNotEmpty() }.forEach {
      val arguments = it.drop(1).map { word -> word.substringBefore('=') to word.substringAfter('=') }
      println("${it[0]}: ${engine.call(it[0], *arguments.toTypedArray())}")
    }
    engine.detach()
  }
}

fun main() {
  exitProcess(if (JUnitCore.runClasses(HostExample::class.java).wasSuccessful()) 0 else 1)
}

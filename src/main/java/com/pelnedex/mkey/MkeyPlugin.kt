/*
 * Bridges the Flutter channel mkey to the MKeySDK so Dart can sign, manage PINs and handle
 * certificates. Dart must call init and then getInstance. Every later method except
 * getPlatformVersion first checks the stored instance, and replies with a failure map if it is
 * missing. Each SDK call takes a callback, and that callback sends the reply to Dart as the
 * wrapper's toJson map. The ActivityAware hooks keep the activity context current so it can be
 * passed to the SDK.
 */
package com.pelnedex.mkey

import android.content.Context
import android.os.Build

import com.custle.ksmkey.MKeySDK

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** MkeyPlugin */
class MkeyPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Set only by the getInstance call and null until then, which is what the per-method guard
   * tests.
   */
  private var mKeySDK: MKeySDK?=null
  private lateinit var channel : MethodChannel
  /**
   * Null before an activity attaches and after onDetachedFromActivity; in either state,
   * getInstance hands null to the SDK.
   */
  private var activityContext: Context?=null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // This name must match the channel used on the Dart side, or no calls arrive.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mkey")
    channel.setMethodCallHandler(this)
  }

  private fun checkMKeySDKInstance():Boolean = mKeySDK!=null

  override fun onMethodCall(call: MethodCall, result: Result) {
    println("call:${call.method}")
    when (call.method) {
      "init" -> {
        // The url and conId arguments are passed through as given, possibly null, and the reply is
        // always a success map.
        MKeySDK.initSDK(
          call.argument<String>("url"),
          call.argument<String>("conId")
        )
        result.success(MKeySDKResultWrapper.success().toJson())
      }
      "getInstance" -> {
        // Replaces any earlier instance, so calling getInstance again switches every later method
        // to the new one.
        mKeySDK = MKeySDK.getInstance(
          activityContext,
          call.argument<String>("appId"),
          call.argument<String>("appCode"),
          call.argument<String>("userInfo")
        )
        result.success(MKeySDKResultWrapper.success().toJson())
      }
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "getFreeSignStatus" -> {
        // Failures go through result.success, so Dart receives a normal map rather than a platform
        // error and must inspect it.
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        // The reply is sent from the SDK callback, so the Dart future completes only when the SDK
        // calls back; the check above covers the !!.
        mKeySDK!!.getFreeSignStatus { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "setFreeSign" -> {
        // A missing pin becomes an empty string, so the SDK always receives a non-null pin.
        val pin = call.argument<String?>("pin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.setFreeSign(pin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "cancelFreeSign" -> {
        val pin = call.argument<String?>("pin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.cancelFreeSign(pin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "signature" -> {
        val pin = call.argument<String?>("pin") ?: ""
        // Unlike pin, signSrc has no default and may reach the SDK as null.
        val signSrc = call.argument<String>("signSrc")
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.signature(signSrc, pin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "verifyPin" -> {
        val pin = call.argument<String?>("pin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.verifyPin(pin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "getCertInfoByOid" -> {
        // The key is oId with a capital I. Null or empty is rejected before the instance check, so
        // this error wins when both apply.
        val oid = call.argument<String?>("oId")
        if (oid.isNullOrEmpty()){
          result.success(MKeySDKResultWrapper.failure("oId 不能为空").toJson())
          return
        }
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.getCertInfoByOid(oid) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "getCertInfo" -> {
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.getCertInfo { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "getCert" -> {
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.getCert { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "getCertContCodeList" -> {
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.getCertContCodeList { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "changePin" -> {
        // Both PINs default to an empty string; the channel name is changePin, but the SDK method
        // called is modifyPin.
        val oldPin = call.argument<String>("oldPin") ?: ""
        val newPin = call.argument<String?>("newPin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.modifyPin(oldPin, newPin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "unlockPin" -> {
        // adminPin has no default and may be null, while newPin falls back to an empty string.
        val adminPin = call.argument<String>("adminPin")
        val newPin = call.argument<String?>("newPin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.unlockPin(adminPin, newPin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "applyCert" -> {
        val pin = call.argument<String?>("pin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.applyCert(pin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "updateCert" -> {
        val pin = call.argument<String?>("pin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.updateCert(pin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "verifySignature" -> {
        val signSrc = call.argument<String>("signSrc")
        val signData = call.argument<String>("signData")
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.verifySignature(signSrc, signData) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      "revokeCert" -> {
        val pin = call.argument<String?>("pin") ?: ""
        if (!checkMKeySDKInstance()){
          result.success(MKeySDKResultWrapper.failure("请先执行 getInstance").toJson())
          return
        }
        mKeySDK!!.revokeCert(pin) { result.success(MKeySDKResultWrapper(it).toJson()) }
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops call delivery only; the SDK instance and the context are left as they are.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityContext = binding.activity
  }

  /**
   * The old activity stays as the context until onReattachedToActivityForConfigChanges replaces
   * it.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activityContext = binding.activity
  }

  override fun onDetachedFromActivity() {
    // Affects only later getInstance calls; the stored mKeySDK is not released.
    activityContext = null
  }
}

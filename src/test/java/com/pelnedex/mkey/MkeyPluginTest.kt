/*
 * Drives MkeyPlugin over channel mkey through Engine and checks each reply: the map's code, and
 * for reads its data string. Most tests first run init, getInstance and applyCert through started,
 * then walk one certificate or PIN flow against MKeySDK. The guard, version and unknown-method
 * tests use a fresh Engine without that setup.
 */
package com.pelnedex.mkey

import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val PIN = "123456"

/** Containers outlive a test, so each test takes its own. */
@RunWith(RobolectricTestRunner::class)
class MkeyPluginTest {
  private fun started(conId: String) = Engine().apply {
    answers(0, "init", "url" to "https://localhost/ca", "conId" to conId)
    answers(0, "getInstance", "appId" to "a", "appCode" to "b", "userInfo" to "Alice")
    answers(0, "applyCert", "pin" to PIN)
  }

  /**
   * The expected code is an Int, so a reply carrying the string "0" would not match, and a reply
   * that is not a map fails the cast.
   */
  private fun Engine.answers(code: Int, method: String, vararg arguments: Pair<String, String>) =
    assertEquals(code, (call(method, *arguments) as Map<*, *>)["code"])

  /**
   * A reply without data fails here, since null cannot be cast to String.
   */
  private fun Engine.data(method: String, vararg arguments: Pair<String, String>) =
    (call(method, *arguments) as Map<*, *>)["data"] as String

  @Test
  fun initThenGetInstanceAnswerSuccess() {
    started("init")
  }

  @Test
  fun guardsAnswerFailureMaps() {
    // The second call expects the empty-oId check to answer before the getInstance check, since
    // this Engine never ran getInstance.
    assertEquals(mapOf("code" to -1, "msg" to "请先执行 getInstance"), Engine().call("getCert"))
    assertEquals(mapOf("code" to -1, "msg" to "oId 不能为空"), Engine().call("getCertInfoByOid", "oId" to ""))
  }

  @Test
  fun platformVersion() {
    assertEquals("Android ${Build.VERSION.RELEASE}", Engine().call("getPlatformVersion"))
  }

  @Test
  fun unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", Engine().call("nosuch"))
  }

  @Test
  fun detachedEngineReachesNoPlugin() {
    // After detach, channel mkey must have no handler left, so BinaryMessenger.send answers
    // notImplemented.
    assertEquals("notImplemented", Engine().apply { detach() }.call("getPlatformVersion"))
  }

  @Test
  fun applyAndReadCertificate() = with(started("apply")) {
    answers(-1, "applyCert", "pin" to "")
    assertEquals(true, data("getCert").isNotEmpty())
    assertEquals("CN=Alice", JSONObject(data("getCertInfo"))["subject"])
    assertEquals("Alice", data("getCertInfoByOid", "oId" to "2.5.4.3"))
    answers(-1, "getCertInfoByOid", "oId" to "2.5.4.10")
    assertEquals(true, data("getCertContCodeList").contains("\"apply\""))
  }

  @Test
  fun signAndVerify() = with(started("sign")) {
    val signData = data("signature", "pin" to PIN, "signSrc" to "hi")
    answers(0, "verifySignature", "signSrc" to "hi", "signData" to signData)
    answers(-1, "verifySignature", "signSrc" to "hI", "signData" to signData)
  }

  @Test
  fun verifyAndChangePin() = with(started("pin")) {
    answers(0, "changePin", "oldPin" to PIN, "newPin" to "1111")
    answers(-1, "verifyPin", "pin" to PIN)
    answers(0, "verifyPin", "pin" to "1111")
  }

  @Test
  fun lockAndUnlock() = with(started("lock")) {
    // Three wrong PINs raise wrongPins to 3, after which checkPin refuses even the right PIN; only
    // unlockPin with admin PIN 12345678 resets the count and sets 1111.
    repeat(3) { answers(-1, "verifyPin", "pin" to "0") }
    answers(-1, "verifyPin", "pin" to PIN)
    answers(-1, "unlockPin", "adminPin" to PIN, "newPin" to "1111")
    answers(0, "unlockPin", "adminPin" to "12345678", "newPin" to "1111")
    answers(0, "verifyPin", "pin" to "1111")
  }

  @Test
  fun freeSigning() = with(started("free")) {
    answers(0, "setFreeSign", "pin" to PIN)
    assertEquals("1", data("getFreeSignStatus"))
    // While free signing is on, signature skips the PIN check, so no PIN is needed.
    answers(0, "signature", "signSrc" to "hi")
    answers(0, "cancelFreeSign", "pin" to PIN)
    assertEquals("0", data("getFreeSignStatus"))
    // With free signing off, signature checks the missing PIN, which fails as a wrong one does.
    answers(-1, "signature", "signSrc" to "hi")
  }

  @Test
  fun updateKeepsHolderWithNewSerial() = with(started("update")) {
    val serial = JSONObject(data("getCertInfo"))["serialNumber"]
    answers(0, "updateCert", "pin" to PIN)
    // updateCert keeps the keys and subject but draws a fresh random 64-bit serial, so the hex
    // values differ.
    assertNotEquals(serial, JSONObject(data("getCertInfo"))["serialNumber"])
    assertEquals("Alice", data("getCertInfoByOid", "oId" to "2.5.4.3"))
  }

  @Test
  fun revokeRemovesCertificate() = with(started("revoke")) {
    answers(0, "revokeCert", "pin" to PIN)
    answers(-1, "getCert")
    assertEquals(false, data("getCertContCodeList").contains("\"revoke\""))
  }
}

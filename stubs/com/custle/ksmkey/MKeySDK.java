/*
 * Small working replacement for the MKeySDK, which no registry serves. It contacts no CA server but
 * issues certificates itself, self-signed. Containers live for the process, shared by all
 * instances. The admin PIN is the factory value 12345678.
 */
package com.custle.ksmkey;

import android.content.Context;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.Callable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.*;
import org.bouncycastle.asn1.x500.style.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.*;

public class MKeySDK {
  private static final String ADMIN_PIN = "12345678";
  private static final String ALGORITHM = "SHA256withECDSA";
  private static final Map<String, Container> CONTAINERS = new LinkedHashMap<>();
  private static String conId;
  private final String userInfo;

  private static final class Container {
    String pin;
    int wrongPins;
    boolean freeSign;
    KeyPair keys;
    X509Certificate cert;
  }

  public static void initSDK(String url, String conId) {
    MKeySDK.conId = conId;
  }

  private MKeySDK(String userInfo) {
    this.userInfo = userInfo;
  }

  /** appId and appCode are for the CA server. */
  public static MKeySDK getInstance(Context context, String appId, String appCode, String userInfo) {
    return new MKeySDK(userInfo);
  }

  public void getFreeSignStatus(MKeySDKCallback callback) {
    answer(callback, () -> container(false).freeSign ? "1" : "0");
  }

  public void setFreeSign(String pin, MKeySDKCallback callback) {
    perform(callback, () -> checkPin(container(false), pin).freeSign = true);
  }

  public void cancelFreeSign(String pin, MKeySDKCallback callback) {
    perform(callback, () -> checkPin(container(false), pin).freeSign = false);
  }

  public void signature(String signSrc, String pin, MKeySDKCallback callback) {
    answer(callback, () -> {
      Container c = container(true);
      if (signSrc == null) throw fail("签名原文不能为空");
      if (!c.freeSign) checkPin(c, pin);
      Signature signer = Signature.getInstance(ALGORITHM);
      signer.initSign(c.keys.getPrivate());
      signer.update(signSrc.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(signer.sign());
    });
  }

  public void verifySignature(String signSrc, String signData, MKeySDKCallback callback) {
    perform(callback, () -> {
      Signature verifier = Signature.getInstance(ALGORITHM);
      verifier.initVerify(container(true).cert);
      try {
        verifier.update(signSrc.getBytes(StandardCharsets.UTF_8));
        if (verifier.verify(Base64.getDecoder().decode(signData))) return;
      } catch (RuntimeException | SignatureException e) {
        // no text, or no signature: fails as a wrong one does
      }
      throw fail("验签失败");
    });
  }

  public void verifyPin(String pin, MKeySDKCallback callback) {
    perform(callback, () -> checkPin(container(false), pin));
  }

  public void modifyPin(String oldPin, String newPin, MKeySDKCallback callback) {
    perform(callback, () -> checkPin(container(false), oldPin).pin = newPin(newPin));
  }

  public void unlockPin(String adminPin, String newPin, MKeySDKCallback callback) {
    perform(callback, () -> {
      Container c = container(false);
      if (!ADMIN_PIN.equals(adminPin)) throw fail("管理员 PIN 错误");
      c.pin = newPin(newPin);
      c.wrongPins = 0;
    });
  }

  public void getCertInfoByOid(String oid, MKeySDKCallback callback) {
    answer(callback, () -> {
      RDN[] rdns = subject(container(true)).getRDNs(new ASN1ObjectIdentifier(oid));
      if (rdns.length == 0) throw fail("证书中没有该 OID");
      return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    });
  }

  public void getCertInfo(MKeySDKCallback callback) {
    answer(callback, () -> {
      X509Certificate cert = container(true).cert;
      return new JSONObject()
          .put("subject", cert.getSubjectX500Principal().getName())
          .put("issuer", cert.getIssuerX500Principal().getName())
          .put("serialNumber", cert.getSerialNumber().toString(16))
          .put("notBefore", cert.getNotBefore().toInstant())
          .put("notAfter", cert.getNotAfter().toInstant())
          .toString();
    });
  }

  public void getCert(MKeySDKCallback callback) {
    answer(callback, () -> Base64.getEncoder().encodeToString(container(true).cert.getEncoded()));
  }

  public void getCertContCodeList(MKeySDKCallback callback) {
    answer(callback, () -> {
      JSONArray codes = new JSONArray();
      CONTAINERS.forEach((code, c) -> {
        if (c.cert != null) codes.put(code);
      });
      return codes.toString();
    });
  }

  public void applyCert(String pin, MKeySDKCallback callback) {
    perform(callback, () -> {
      String newPin = newPin(pin);
      Container c = unlocked(container(false));
      if (userInfo == null) throw fail("userInfo 不能为空");
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      c.keys = generator.generateKeyPair();
      c.cert = issue(c.keys, new X500NameBuilder().addRDN(BCStyle.CN, userInfo).build());
      c.pin = newPin;
    });
  }

  public void updateCert(String pin, MKeySDKCallback callback) {
    perform(callback, () -> {
      Container c = checkPin(container(true), pin);
      c.cert = issue(c.keys, subject(c));
    });
  }

  public void revokeCert(String pin, MKeySDKCallback callback) {
    perform(callback, () -> {
      Container c = checkPin(container(true), pin);
      c.keys = null;
      c.cert = null;
    });
  }

  private interface Step {
    void run() throws Exception;
  }

  private static void perform(MKeySDKCallback callback, Step step) {
    answer(callback, () -> {
      step.run();
      return null;
    });
  }

  /** Calls back with code "0" and the job's data, or "-1" and the message that it throws. */
  private static void answer(MKeySDKCallback callback, Callable<String> job) {
    MKeySDKResult result = new MKeySDKResult();
    try {
      result.setData(job.call());
      result.setCode("0");
      result.setMsg("执行成功");
    } catch (Exception e) {
      result.setCode("-1");
      result.setMsg(String.valueOf(e.getMessage()));
    }
    callback.onResult(result);
  }

  private static IllegalStateException fail(String msg) {
    return new IllegalStateException(msg);
  }

  /** The current container; with cert, one that holds a certificate. */
  private static Container container(boolean cert) {
    Container c = CONTAINERS.computeIfAbsent(conId, code -> new Container());
    if (cert && c.cert == null) throw fail("证书不存在");
    return c;
  }

  private static X500Name subject(Container c) throws Exception {
    return new JcaX509CertificateHolder(c.cert).getSubject();
  }

  private static String newPin(String pin) {
    if (pin == null || pin.isEmpty()) throw fail("PIN 不能为空");
    return pin;
  }

  private static Container unlocked(Container c) {
    if (c.wrongPins >= 3) throw fail("PIN 已锁定");
    return c;
  }

  /** A wrong PIN counts towards the lock, a right one resets the count. */
  private static Container checkPin(Container c, String pin) {
    unlocked(c);
    if (c.pin == null) throw fail("证书不存在");
    if (!c.pin.equals(pin)) {
      c.wrongPins++;
      throw fail("PIN 错误");
    }
    c.wrongPins = 0;
    return c;
  }

  private static X509Certificate issue(KeyPair keys, X500Name holder) throws Exception {
    long now = System.currentTimeMillis();
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        holder, new BigInteger(64, new SecureRandom()), new Date(now), new Date(now + 365L * 86_400_000),
        holder, keys.getPublic()).build(new JcaContentSignerBuilder(ALGORITHM).build(keys.getPrivate())));
  }
}

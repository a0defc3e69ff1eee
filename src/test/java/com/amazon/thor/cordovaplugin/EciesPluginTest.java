/*
 * Exercises the plugin's encrypt and verifySignature actions through Cordova's own plumbing: setUp
 * parses plugin.xml so PluginManager can create the plugin by class name, and exec packs byte
 * arrays as base64 JSON strings, dispatches one action and captures the PluginResult sent to the
 * mocked web view. The encrypt test splits the returned payload into little-endian length-prefixed
 * fields and decrypts it with the device private key through ECDH and AES-GCM. The other tests
 * sign with ECDSA and check that valid, altered, short and malformed inputs each get the expected
 * status and message.
 */
package com.amazon.thor.cordovaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.util.Base64;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs each action the way the host does: Cordova reads plugin.xml's feature, its PluginManager
 * creates EciesPlugin by class name, and results are read where Cordova sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34, manifest = Config.NONE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EciesPluginTest {
  private static final byte[] MESSAGE = "sensor reading 42".getBytes(StandardCharsets.UTF_8);

  private CordovaWebView webView;
  private PluginManager pluginManager;
  /**
   * Gives each exec call its own callback id, so the verify in exec matches only that call's
   * result; with a shared id, a second exec in one test would see two sendPluginResult calls and
   * fail verify's default exactly-once check.
   */
  private int callbackCount;

  @Before
  public void setUp() throws Exception {
    ConfigXmlParser config = new ConfigXmlParser();
    // The path is resolved against the process working directory, so tests must run from the
    // folder holding plugin.xml.
    try (Reader reader = new FileReader("plugin.xml")) {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(reader);
      config.parse(parser);
    }
    webView = mock(CordovaWebView.class);
    pluginManager = new PluginManager(webView, null, config.getPluginEntries());
  }

  /** Calls the action as the JavaScript bridge does, with ArrayBuffers as base64 strings. */
  private PluginResult exec(String action, byte[]... args) {
    JSONArray json = new JSONArray();
    for (byte[] arg : args) {
      json.put(Base64.encodeToString(arg, Base64.NO_WRAP));
    }
    String callbackId = "EciesPlugin" + (++callbackCount);
    pluginManager.exec("EciesPlugin", action, callbackId, json.toString());
    ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
    // Requires the plugin to send its result synchronously, before pluginManager.exec returns; a
    // result sent later would not be captured here.
    verify(webView).sendPluginResult(result.capture(), eq(callbackId));
    return result.getValue();
  }

  private static KeyPair newKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  private static byte[] sign(KeyPair signer, byte[] message) throws Exception {
    Signature ecdsa = Signature.getInstance("SHA256withECDSA");
    ecdsa.initSign(signer.getPrivate());
    ecdsa.update(message);
    return ecdsa.sign();
  }

  private static void assertError(String expected, PluginResult result) {
    // getStatus returns an int, so it is compared with the enum's ordinal.
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    assertEquals(expected, result.getStrMessage());
  }

  @Test
  public void encryptGivesPayloadThatDeviceKeyDecrypts() throws Exception {
    KeyPair device = newKeyPair();
    PluginResult result = exec("encrypt", device.getPublic().getEncoded(), MESSAGE);

    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, result.getMessageType());
    byte[] payload = Base64.decode(result.getMessage(), Base64.DEFAULT);
    // The layout is length, key, length, IV, tag length, ciphertext. For the 17-byte MESSAGE that
    // is 4 + 91 + 4 + 12 + 4 + 33 = 148 bytes, where the ciphertext is 17 bytes plus a 16-byte
    // tag.
    ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    byte[] publicKey = new byte[buffer.getInt()];
    // 91 bytes is the X.509 encoding of an uncompressed P-256 public key.
    assertEquals(91, publicKey.length);
    buffer.get(publicKey);
    byte[] iv = new byte[buffer.getInt()];
    assertEquals(12, iv.length);
    buffer.get(iv);
    // This int is the GCM tag length in bytes, matching the 128 bits used below. No bytes of its
    // own follow it, so everything remaining is ciphertext plus tag.
    assertEquals(16, buffer.getInt());
    byte[] encrypted = new byte[buffer.remaining()];
    buffer.get(encrypted);

    PublicKey senderKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(device.getPrivate());
    agreement.doPhase(senderKey, true);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The raw 32-byte ECDH secret is used directly as the AES key, so this only decrypts if the
    // plugin derives its key the same way.
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(agreement.generateSecret(), "AES"),
        new GCMParameterSpec(128, iv));
    assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));

    byte[] again = Base64.decode(exec("encrypt", device.getPublic().getEncoded(), MESSAGE).getMessage(),
        Base64.DEFAULT);
    // Two encryptions of the same message and key must differ.
    assertFalse(Arrays.equals(payload, again));
  }

  @Test
  public void verifySignatureAcceptsValidSignature() throws Exception {
    KeyPair signer = newKeyPair();
    PluginResult result = exec("verifySignature", signer.getPublic().getEncoded(), MESSAGE, sign(signer, MESSAGE));

    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
  }

  @Test
  public void errorsReachTheErrorCallback() throws Exception {
    KeyPair signer = newKeyPair();
    byte[] signature = sign(signer, MESSAGE);
    byte[] altered = MESSAGE.clone();
    // Flipping the low bit turns the leading 's' into 'r', so the signature no longer matches.
    altered[0] ^= 1;
    byte[] notX509 = {1, 2, 3, 4};

    assertError("Signature verification failed!",
        exec("verifySignature", signer.getPublic().getEncoded(), altered, signature));
    // Only two arguments are given where verifySignature needs key, message and signature; encrypt
    // below gets one instead of two.
    assertError("Unexpected number of arguments!", exec("verifySignature", MESSAGE, signature));
    assertError("Unexpected number of arguments!", exec("encrypt", MESSAGE));
    // A bad key's exception text depends on the provider, so only the message prefix is checked.
    for (PluginResult result : Arrays.asList(exec("encrypt", notX509, MESSAGE),
        exec("verifySignature", notX509, MESSAGE, signature))) {
      assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
      assertTrue(result.getStrMessage(), result.getStrMessage().startsWith("Error encountered: "));
    }
    assertError("\"decrypt\" is not a recognized action.", exec("decrypt"));
  }
}

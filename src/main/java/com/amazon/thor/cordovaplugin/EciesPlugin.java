package com.amazon.thor.cordovaplugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class EciesPlugin extends CordovaPlugin {
  private static final int INTEGER_BYTES = 4;
  private static final int ECDH_IV_LENGTH = 12;
  private static final int TAG_LENGTH_BITS = 128;
  /**
   * 128 bits / 8 = 16 bytes.
   */
  private static final int TAG_LENGTH_BYTES = TAG_LENGTH_BITS / 8;

  /**
   * Executes the request.
   * @param action The action to execute.
   * @param args JSONArry of arguments for the plugin.
   * @param callbackContext The callback id used when calling back into JavaScript.
   * @return True if the action was valid, or false if not.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    if (action.equals("encrypt")) {
      return this.encrypt(args, callbackContext);
    } else if (action.equals("verifySignature")) {
      return this.verifySignature(args, callbackContext);
    } else {
      // Unknown actions report an error to JavaScript and return false.
      callbackContext.error("\"" + action + "\" is not a recognized action.");
      return false;
    }
  }

  /**
   * Receives the device public, encrypts the message, and returns the public key, IV, and encrypted message as ArrayBuffer
   * @param args JSONArry of arguments for the plugin.
   * @param callbackContext The callback id used when calling back into JavaScript.
   * @return True if the action was valid, or false if not.
   */
  private boolean encrypt(JSONArray args, CallbackContext callbackContext) {
    // Arguments must be exactly two array buffers: the device public key and the plaintext.
    if (args.length() != 2) {
      callbackContext.error("Unexpected number of arguments!");
      return false;
    }

    byte[] otherPublic;
    byte[] plaintext;
    try {
      CordovaArgs cordovaArgs = new CordovaArgs(args);
      otherPublic = cordovaArgs.getArrayBuffer(0);
      plaintext = cordovaArgs.getArrayBuffer(1);
    } catch (JSONException e) {
      callbackContext.error("Error encountered: " + e.getMessage());
      return false;
    }

    ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(ecSpec);

      // A fresh key pair is made on every call, and its public half goes into the payload so the
      // receiver can derive the same secret.
      KeyPair keyPair = g.generateKeyPair();
      byte[] publicKey = keyPair.getPublic().getEncoded();
      byte[] privateKey = keyPair.getPrivate().getEncoded();

      KeyFactory keyFactory = KeyFactory.getInstance("EC");
      // The generated private key is re-imported from its PKCS#8 encoding through the KeyFactory.
      // It is the ECDH private input.
      PrivateKey ownPrivateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
      System.out.println("Try to import their pubKey...");
      // The device key must be an X.509 SubjectPublicKeyInfo encoding on a curve matching
      // secp256r1. Otherwise import or key agreement throws and the error callback runs.
      PublicKey otherPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(otherPublic));
      System.out.println("Their pubkey imported!");

      // Generate an ECDH shared secret
      KeyAgreement ka = KeyAgreement.getInstance("ECDH");
      ka.init(ownPrivateKey);
      ka.doPhase(otherPublicKey, true);
      byte[] sharedSecret = ka.generateSecret();

      // Use the shared secret to perform an AES-GCM encryption of the message
      SecretKeySpec secretKey = new SecretKeySpec(sharedSecret, "AES_256");

      SecureRandom srand = new SecureRandom();
      byte[] iv = new byte[ECDH_IV_LENGTH];
      // A new random 12-byte IV is drawn for each message, matching the length written into the
      // payload.
      srand.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

      GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH_BITS, iv);
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
      // The output already carries the 16-byte authentication tag appended after the ciphertext.
      byte[] encryptedMessage = cipher.doFinal(plaintext);

      // Serialize key length + public key + IV length + IV + tag length + encrypted message (tag appended)
      ByteBuffer buffer = ByteBuffer.allocate(publicKey.length + INTEGER_BYTES + INTEGER_BYTES
          + ECDH_IV_LENGTH + INTEGER_BYTES + encryptedMessage.length);
      // Lengths are written little-endian, so the receiver must read each 4-byte length field in
      // the same byte order.
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      // Pack the lengths of each component as well so the receiver can parse it
      buffer.putInt(publicKey.length);
      buffer.put(publicKey);
      buffer.putInt(ECDH_IV_LENGTH);
      buffer.put(iv);
      // This field holds the tag length (16), but the tag itself has no separate slot. It sits at
      // the end of the encrypted message that follows.
      buffer.putInt(TAG_LENGTH_BYTES);
      buffer.put(encryptedMessage);

      byte[] serializedPayload = buffer.array();

      // Send the payload back to the UI
      callbackContext.success(serializedPayload);
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
      return true;
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeySpecException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
      e.printStackTrace();
      callbackContext.error("Error encountered: " + e.getMessage());
      return false;
    }
  }

  /**
   * Verifies a message signature by using the signer's public key
   * @param args JSONArry of arguments for the plugin.
   *    0: Message signer public key
   *    1: Message
   *    2: Signature
   * @param callbackContext The callback id used when calling back into JavaScript.
   * @return True if the action was valid, or false if not.
   */
  private boolean verifySignature(JSONArray args, CallbackContext callbackContext) {
    // Arguments must be exactly three array buffers: signer public key, message and signature.
    if (args.length() != 3) {
      callbackContext.error("Unexpected number of arguments!");
      return false;
    }

    byte[] senderPublic;
    byte[] message;
    byte[] signature;
    try {
      CordovaArgs cordovaArgs = new CordovaArgs(args);
      senderPublic = cordovaArgs.getArrayBuffer(0);
      message = cordovaArgs.getArrayBuffer(1);
      signature = cordovaArgs.getArrayBuffer(2);
    } catch (JSONException e) {
      callbackContext.error("Error encountered: " + e.getMessage());
      return false;
    }

    try {
      // Get the sender's public key
      KeyFactory keyFactory = KeyFactory.getInstance("EC");
      // The signer key must be X.509-encoded.
      PublicKey otherPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(senderPublic));

      // Verify the signature on the message
      Signature ecdsa = Signature.getInstance("SHA256withECDSA");
      ecdsa.initVerify(otherPublicKey);
      ecdsa.update(message);

      // A failed check still returns true, because the action itself was valid. Only malformed
      // input or a missing algorithm returns false.
      if (ecdsa.verify(signature)) {
        callbackContext.success();
      } else {
        callbackContext.error("Signature verification failed!");
      }
      return true;
    } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
      e.printStackTrace();
      callbackContext.error("Error encountered: " + e.getMessage());
      return false;
    }
  }
}

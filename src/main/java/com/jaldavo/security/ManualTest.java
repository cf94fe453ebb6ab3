/*
 * Times each phase of a password-based AES encryption round trip and prints the results, running
 * two variants in turn from main. Both demos register a Base64 adapter with EncryptionController
 * and generate a random salt. They then derive a 256-bit key with PBKDF2 (HMAC-SHA1), encrypt a
 * short message with AES/CBC/PKCS5Padding, pack IV, salt and ciphertext as Base64 strings into a
 * SymmetricEncryptionResult, and decrypt from those strings. The V1 demo derives the key again
 * from the password and stored salt before decrypting. The V2 demo uses a 64-byte salt, keeps the
 * derived key as Base64 text and rebuilds the AES key from it, so it runs PBKDF2 only once. Each
 * phase is timed with System.currentTimeMillis, so fast phases may print 0ms.
 */
package com.jaldavo.security;

import com.jaldavo.security.interfaces.IBase64EncoderDecoder;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ManualTest {
    /**
     * PBKDF2 round count for every derivation in both demos; it sets the cost of each "Key spec"
     * phase that runs PBKDF2.
     */
    private static final int iterations = 200000;

    public static void main(String[] args) throws Exception {
        System.out.println("Iterations: " + iterations);
        System.out.println("\n\n-- V1 (old style) --\n\n");
        runOldStyleDemo();
        System.out.println("\n\n-- V2 (new style) --\n\n");
        runNewStyleDemo();
    }



    private static void runOldStyleDemo() throws Exception {

        // Adapts java.util.Base64 to the interface; this same instance is given to the controller
        // and does all the encoding and decoding below.
        final IBase64EncoderDecoder base64Encoder = new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] input) {
                return Base64.getEncoder().encodeToString(input);
            }

            @Override
            public byte[] decode(String input) {
                return Base64.getDecoder().decode(input);
            }
        };
        // Registers the adapter with the shared controller; nothing later in this method calls the
        // controller.
        EncryptionController.getInstance().init(base64Encoder);


        String message = "sec@t";
        String password = "1234";
        System.out.println("Encrypting: " + message + "\n");


        final AlgorithmParameters params;

        long startTime = System.currentTimeMillis();
        // The timed span covers both building the SecureRandom and filling the 32-byte salt.
        Random r = new SecureRandom();
        byte[] salt = new byte[32];
        r.nextBytes(salt);
        long timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Secure Random: " + timeSpent + "ms");

        startTime = System.currentTimeMillis();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
        // 256 is the key length in bits, so getEncoded yields 32 bytes and the cipher uses
        // AES-256.
        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        SecretKey tmp = factory.generateSecret(keySpec);
        // Rewraps the raw PBKDF2 bytes under the name "AES" so the cipher gets a key labelled for
        // its own algorithm rather than the factory's.
        SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Key spec: " + timeSpent + "ms");

        startTime = System.currentTimeMillis();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is supplied, so the provider picks one at random; it must be read back from
        // getParameters or decryption cannot use the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        params = cipher.getParameters();
        byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
        // PKCS5 padding rounds the output up to the next 16-byte block: "sec@t" is 5 UTF-8 bytes,
        // so the ciphertext is 16 bytes.
        byte[] encodedCryptogram = cipher.doFinal(message.getBytes("UTF-8"));
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Encryption: " + timeSpent + "ms");

        // Argument order is IV, salt, ciphertext; decryption reads these Base64 strings back only
        // through the result's getters.
        SymmetricEncryptionResult result = new SymmetricEncryptionResult(base64Encoder.encode(iv), base64Encoder.encode(salt), base64Encoder.encode(encodedCryptogram));

        System.out.println("\nDecrypting...\n");
        startTime = System.currentTimeMillis();
        // Same password, decoded salt, round count and length reproduce the same 32 key bytes, so
        // this phase repeats the cost of the first derivation.
        tmp = factory.generateSecret(new PBEKeySpec(password.toCharArray(), base64Encoder.decode(result.getSalt()), iterations, 256));
        key = new SecretKeySpec(tmp.getEncoded(), "AES");
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Key spec: " + timeSpent + "ms");

        startTime = System.currentTimeMillis();
        // Reuses the Cipher instance; reinitialising in DECRYPT_MODE with the stored IV is needed,
        // since CBC with a different IV garbles the first block.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(base64Encoder.decode(result.getIv())));
        byte[] decodedBytes = cipher.doFinal(base64Encoder.decode(result.getEncryptedMessage()));
        String resultMessage = new String(decodedBytes, "UTF-8");
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Decryption: " + timeSpent + "ms");

        System.out.println("Result: " + resultMessage);
    }


    private static void runNewStyleDemo() throws Exception {

        final IBase64EncoderDecoder base64Encoder = new IBase64EncoderDecoder() {
            @Override
            public String encode(byte[] input) {
                return Base64.getEncoder().encodeToString(input);
            }

            @Override
            public byte[] decode(String input) {
                return Base64.getDecoder().decode(input);
            }
        };
        EncryptionController.getInstance().init(base64Encoder);


        String message = "sec@t";
        String password = "1234";



        System.out.println("Encrypting: " + message + "\n");

        final AlgorithmParameters params;
        final SecretKey tmp;

        long startTime = System.currentTimeMillis();
        Random r = new SecureRandom();
        // Salt is 64 bytes here, against 32 in V1; it still travels in the result but decryption
        // below does not read it.
        byte[] salt = new byte[64];
        r.nextBytes(salt);
        long timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Secure Random: " + timeSpent + "ms");

        startTime = System.currentTimeMillis();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        tmp = factory.generateSecret(keySpec);
        // Keeps the derived key bytes as Base64 text so decryption can rebuild the key without
        // running PBKDF2 again.
        String rawKey = base64Encoder.encode(tmp.getEncoded());
        SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Key spec: " + timeSpent + "ms");






        startTime = System.currentTimeMillis();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        params = cipher.getParameters();
        byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
        byte[] encodedCryptogram = cipher.doFinal(message.getBytes("UTF-8"));
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Encryption: " + timeSpent + "ms");

        SymmetricEncryptionResult result = new SymmetricEncryptionResult(base64Encoder.encode(iv), base64Encoder.encode(salt), base64Encoder.encode(encodedCryptogram));

        System.out.println("\nDecrypting...\n");

        startTime = System.currentTimeMillis();
        // Only decodes the stored text, so this "Key spec" timing measures a Base64 decode rather
        // than 200000 rounds.
        key = new SecretKeySpec(base64Encoder.decode(rawKey), "AES");
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Key spec: " + timeSpent + "ms");






        startTime = System.currentTimeMillis();
        // Same decryption step as in V1: the IV comes from the result object and the key from the
        // decoded text.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(base64Encoder.decode(result.getIv())));
        byte[] decodedBytes = cipher.doFinal(base64Encoder.decode(result.getEncryptedMessage()));
        String resultMessage = new String(decodedBytes, "UTF-8");
        timeSpent = System.currentTimeMillis() - startTime;
        System.out.println("Decryption: " + timeSpent + "ms");






        System.out.println("Result: " + resultMessage);
    }
}

/*
 * Signs text with an RSA key pair and encrypts messages for push devices with a hybrid scheme: AES
 * for the message body and RSA for the AES key. One shared instance from getInstance holds the
 * state. initSignature loads the key pair from public.key and private.key, or creates and saves
 * one. init sets the base64 codec that the encryption methods need. encryptAsymmetricSymmetric
 * derives a random AES key, encrypts the text, checks that it decrypts back to the input, and
 * hands one EncryptionCallable per device to a thread pool. It then signs the ciphertext, so it
 * needs both init and initSignature first; decryptAsymmetricSymmetric undoes the two layers on the
 * receiving side.
 */
package com.jaldavo.security;

import com.jaldavo.security.data.PushDeviceEncryptionResults;
import com.jaldavo.security.data.SymmetricPasswordKeySpec;
import com.jaldavo.security.exceptions.EncryptionException;
import com.jaldavo.security.exceptions.SignatureException;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;

import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.fe2.responses.AsymmetricEncryptionDataResponse;
import de.jaldavo.firemergency.security.AsymmetricEncryptionData;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataPerDevice;
import de.jaldavo.firemergency.security.AsymmetricEncryptionResult;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the process-wide key pair and codec, so every caller of getInstance shares whatever init
 * and initSignature have set.
 */
public class EncryptionController {
	
	/**
	 * Number of random salt bytes fed to PBKDF2 on each key derivation.
	 */
	private static final int SALT_LENGTH = 64;
	/**
	 * PBKDF2 iteration count used by the overloads that take no count; decryption by password has
	 * to use the same count as encryption, or it derives a different key.
	 */
	private static final int DEFAULT_ITERATION_COUNT = 5000;
	
	private Logger						logger				= LoggerFactory.getLogger(getClass());
	/**
	 * Created on the first getInstance call and returned unchanged after that.
	 */
	private static EncryptionController	INSTANCE			= null;
	/**
	 * Set to true only by a successful initSignature or by the test hook; sign, getPublicKey,
	 * getPrivateKey and encryptAsymmetric refuse to run while it is false.
	 */
	private boolean						isInitialized		= false;
	/**
	 * Stays null until initSignature has generated or loaded the keys.
	 */
	private KeyPair						keyPair				= null;
	/**
	 * Stays null until init is called; every encrypt and decrypt method checks it and throws
	 * EncryptionException while it is null.
	 */
	private IBase64EncoderDecoder 		base64;
	
	public static EncryptionController getInstance() {
	    if (INSTANCE == null) {
	        INSTANCE = new EncryptionController();
	    }
	    return INSTANCE;
	}
	
	/**
	 * Initalisierung Signatur.
	 * 
	 * @throws SignatureException
	 */
	public void initSignature() throws SignatureException {
		// An empty path resolves against the working directory, so the keys live in the
		// Config/data folder under the directory the process was started from.
		File location = new File("");
	    
		initSignature(new File(location.getAbsolutePath() + "/Config/data/"));
	}
	
	/**
	 * Nur für JUnit Tests
	 */
	void initFakeForUnitTest() {
		// Sets only the flag; keyPair stays null, so methods that actually use the key still fail.
		isInitialized = true;
	}

	/**
	 * Initalisierung Signatur. Das Schlüsselpaar wird geladen oder neu erzeugt und gespeichert
	 * 
	 * @param location
	 * @throws SignatureException
	 */
	public void initSignature(File location) throws SignatureException {
		// Only the presence of public.key decides between generating and loading; if private.key
		// is missing, loading throws and the call ends in SignatureException.
		File publicKeyFile = new File(location.getAbsolutePath() + "/public.key");
		try {
			if (!publicKeyFile.exists()) {
				logger.info("Generiere Public/Private Key für RSA...");
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				// Creates a new 2048-bit RSA key pair, used only when no saved key exists.
				keyGen.initialize(2048);
				keyPair = keyGen.genKeyPair();
				// The folder must already exist, or writing fails and the call ends in
				// SignatureException with isInitialized unchanged.
				SaveKeyPair(location.getAbsolutePath(), keyPair);
			} else {
				keyPair = LoadKeyPair(location.getAbsolutePath());
			}

			// Reached only after a key pair has been generated and saved, or loaded.
			isInitialized = true;
			logger.info("Öffentlicher Schlüssel: {}", getPublicKey());
		} catch (Exception e) {
			logger.error("Fehler beim Laden der Schlüssel", e);
			// Every failure, from key generation to file I/O, comes out as a single
			// SignatureException that wraps the cause.
			throw new SignatureException("Initalisierung öffentlicher/privater Schlüssel nicht erfolgreich", e);
		}
	}
	
	/**
	 * Initialize Method
	 * 
	 * @param base64 - IBase64EncoderDecoder instance
	 * @throws SignatureException
	 */
	public void init(IBase64EncoderDecoder base64) throws SignatureException {
		// Independent of initSignature: it only stores the codec, and nothing here checks what it
		// encodes.
		this.base64 = base64;
	}
	
	/**
	 * @param text
	 * @return
	 * @throws SignatureException
	 */
	public String sign(String text) throws SignatureException {
		// Needs initSignature; init is not required because this method does not use the injected
		// codec.
		if (!isInitialized) {
			throw new SignatureException("Signatur nicht verfügbar, da Private/Public Schlüssel nicht korrekt initalisiert worden sind");
		}

		try {
			byte[] data = text.getBytes("UTF8");
			// Hashes the UTF-8 bytes with SHA-1 and signs them with the private key; a null text
			// fails inside the try and is wrapped.
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initSign(keyPair.getPrivate());
			sig.update(data);
			byte[] signatureBytes = sig.sign();

			// Encoded with java.util.Base64 rather than the injected codec, so the signature
			// format does not depend on init.
			return Base64.getEncoder().encodeToString(signatureBytes);

		} catch (Exception e) {
			logger.error("Text konnte nicht signiert werden ({})", e.getLocalizedMessage(), e);
			throw new SignatureException("Signatur nicht verfügbar, da nicht signiert werden konnte", e);
		}
	}

	/**
	 * @param path
	 * @param keys
	 * @throws IOException
	 */
	private void SaveKeyPair(String path, KeyPair keys) throws IOException {
		logger.info("Speichere öffentlichen/privaten Schlüssel...");

		PrivateKey privateKey = keys.getPrivate();
		PublicKey publicKey = keys.getPublic();

		// Store Public Key.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
		// Writes the raw DER bytes with no text wrapping and replaces any existing file;
		// LoadKeyPair reads them back in the same formats.
		try (FileOutputStream fos = new FileOutputStream(path + "/public.key")) {
			fos.write(x509EncodedKeySpec.getEncoded());
		}

		// Store Private Key.
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		// The private key is written in PKCS#8 form beside the public key in the same folder.
		try (FileOutputStream fos = new FileOutputStream(path + "/private.key")) {
			fos.write(pkcs8EncodedKeySpec.getEncoded());
		}

		logger.info("Schlüssel gespeichert");
	}
	
	/**
	 * @param path
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	private KeyPair LoadKeyPair(String path) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		logger.info("Lade öffentlichen/privaten Schlüssel...");
		
		// Read Public Key.
		File filePublicKey = new File(path + "/public.key");
		byte[] encodedPublicKey;
		try (FileInputStream fis = new FileInputStream(path + "/public.key")) {
			// The buffer is sized from the file length, so it holds exactly the DER bytes that
			// SaveKeyPair wrote.
			encodedPublicKey = new byte[(int) filePublicKey.length()];
			fis.read(encodedPublicKey);
		}

		// Read Private Key.
		File filePrivateKey = new File(path + "/private.key");
		byte[] encodedPrivateKey;
		try (FileInputStream fis = new FileInputStream(path + "/private.key")) {
			encodedPrivateKey = new byte[(int) filePrivateKey.length()];
			fis.read(encodedPrivateKey);
		}

		// One RSA factory decodes both keys: X.509 for the public key and PKCS#8 for the private
		// key, matching how SaveKeyPair stored them.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

		logger.info("Öffentlichen/privaten Schlüssel geladen");

		return new KeyPair(publicKey, privateKey);
	}
	
	/**
	 * @return
	 * @throws SignatureException
	 */
	public String getPublicKey() throws SignatureException {
		if (!isInitialized) {
			throw new SignatureException("Signatur nicht verfügbar, da Private/Public Schlüssel nicht korrekt initalisiert worden sind");
		}
		
		// Returns the X.509 DER form encoded with java.util.Base64; initSignature logs this same
		// string.
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}
	
	public PrivateKey getPrivateKey() throws SignatureException {
		if (!isInitialized) {
			throw new SignatureException("Signatur nicht verfügbar, da Private/Public Schlüssel nicht korrekt initalisiert worden sind");
		}
		
		// Returns the raw key object so callers can pass it to decryptAsymmetric or
		// decryptAsymmetricSymmetric.
		return keyPair.getPrivate();
	}
	
	/**
	 * @param publicKey
	 * @param encryptedText
	 * @return
	 * @throws EncryptionException
	 */
	public String encryptAsymmetric(String publicKey, String encryptedText) throws EncryptionException {
		// Needs both the key pair flag and the codec, even though the recipient's public key comes
		// in as an argument.
		if (!isInitialized || base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		
		try {
			logger.trace("Verschlüssele asymmetrisch...");
			
			// With PKCS#1 v1.5 padding the plaintext must fit in the modulus length minus 11
			// bytes, which is 245 bytes for a 2048-bit key; longer text makes doFinal throw.
			String cipherTransformation = "RSA/ECB/PKCS1Padding";
			Cipher cipher = Cipher.getInstance(cipherTransformation);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			if (cipher == null || keyFactory == null) {
				throw new EncryptionException("Asymmetrische Verschlüsselung nicht verfügbar");
			}
			logger.trace("PublicKey: {}", publicKey);
			// The public key string is expected to be X.509 DER encoded with the injected codec.
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(base64.decode(publicKey)));
			logger.trace("PublicKey erstellt");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			String encryptedMessage = base64.encode(cipher.doFinal(encryptedText.getBytes("UTF-8")));
			
			return encryptedMessage;
			
		} catch (Exception e) {
			// Every failure, including a malformed key or oversized text, becomes
			// EncryptionException, and the offending public key is logged.
			logger.error("Text konnte mit PublicKey '{}' nicht verschlüselt werden", publicKey, e);			
			throw new EncryptionException("Asymmetrische Verschlüsselung konnte nicht durchgeführt werden", e);
		}
	}
	
	/**
	 * @param key
	 * @param encryptedMessage
	 * @return
	 * @throws EncryptionException
	 */
	public String decryptAsymmetric(PrivateKey key, String encryptedMessage) throws EncryptionException {
		// Allows up to ten decryption attempts before giving up.
		int maxDecryptRetries = 10;
		
		byte[] decryptedBytes = null;
		
		// Checks only the codec: the caller supplies the private key, so initSignature is not
		// needed here.
		if (base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		
		Cipher cipher;
		byte[] encryptedBytes;
		
		// Failures in cipher setup or base64 decoding are wrapped at once and are not retried.
		try {
			String cipherTransformation = "RSA/ECB/PKCS1Padding";
			cipher = Cipher.getInstance(cipherTransformation);

			if (cipher == null) {
				throw new EncryptionException("Asymmetrische Verschlüsselung nicht verfügbar");
			}
			cipher.init(Cipher.DECRYPT_MODE, key);

			encryptedBytes = base64.decode(encryptedMessage);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}

		boolean decryptSuccessful = false;
		int decryptRetries = 0;

		// The counter is incremented in the condition, so inside the body it equals the attempt
		// number, from 1 to 10.
		while (!decryptSuccessful && decryptRetries++ < maxDecryptRetries) {
			try {
				decryptedBytes = cipher.doFinal(encryptedBytes);
				decryptSuccessful = true;

				logger.info("Asymmetrische Entschlüsselung erfolgreich im {}. Versuch", decryptRetries);

			} catch (Exception e) {
				// On the tenth failure it throws, so the loop ends only with success or an
				// exception and decryptedBytes is set afterwards.
				if (decryptRetries >= maxDecryptRetries) {
					logger.error("RSA Entschlüsselung nach {} Versuchen fehlgeschlagen", maxDecryptRetries, e);
					throw new EncryptionException("Asymmetrische Entschlüsselung fehlgeschlagen", e);
				} else {
					logger.warn("RSA Entschlüsselung fehlgeschlagen im {}. Versuch. Warte und probiere erneut", decryptRetries);
					logger.debug("RSA Entschlüsselung fehlgeschlagen", e);

					// The wait grows linearly: 500 ms after attempt 1, 1000 ms after attempt 2, up
					// to 4500 ms after attempt 9, which adds up to 22.5 s before the last attempt.
					long sleepTime = 500 * decryptRetries;

					try {
						logger.info("Schlafe {}ms", sleepTime);
						Thread.sleep(sleepTime);
					} catch (InterruptedException ie) {
						logger.error("InterruptedException", e);
					}
				}
			}
		}
		
		String result = "";
		
		// Turns the decrypted bytes back into text as UTF-8, matching how encryptAsymmetric
		// encoded them.
		try {
			result = new String(decryptedBytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
		
	}
	
	/**
	 * @param password
	 * @param encryptedText
	 * @return
	 * @throws Exception
	 */
	public SymmetricEncryptionResult encryptSymmetric(String password, String encryptedText) throws Exception {
		// Uses DEFAULT_ITERATION_COUNT, so decryptSymmetric's password overloads can rebuild the
		// same key.
		return encryptSymmetric(password, encryptedText, DEFAULT_ITERATION_COUNT);
	}
	
	/** 
	 * @param password
	 * @param encryptedText
	 * @param iterations
	 * @return
	 * @throws Exception
	 */
	public SymmetricEncryptionResult encryptSymmetric(String password, String encryptedText, int iterations) throws Exception {
		if (base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		
		logger.debug("Verschlüssele symmetrisch...");
		
		// With AES-CBC and PKCS5 padding the ciphertext is a multiple of 16 bytes; for example, 20
		// bytes of text become 32.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		if (cipher == null) {
			throw new EncryptionException("Symmetrische Verschlüsselung nicht verfügbar");
		}
		
		// A fresh salt on every call means the same password and text give a different key and
		// ciphertext each time.
		byte[] saltBytes = new byte[SALT_LENGTH];
		SecureRandom random = new SecureRandom();
        random.nextBytes(saltBytes);
        
		// key length = 256
        KeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, iterations, 256);
		
		logger.debug("Initialisiere AES KeyFactory...");
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
		logger.debug("AES KeyFactory erfolgreich erstellt");
		
		SecretKey key = factory.generateSecret(spec);
		SecretKeySpec secretKeySpecification = new SecretKeySpec(key.getEncoded(), "AES");
		
		// No IV is passed, so the provider picks a random one; it is read back because decryption
		// needs it.
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecification);	 
		byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
		byte[] encryptedMessageBytes = cipher.doFinal(encryptedText.getBytes("UTF-8"));
		
		String ivBase64 = base64.encode(iv);
		String saltBase64 = base64.encode(saltBytes);
		String encryptedMessageBase64 = base64.encode(encryptedMessageBytes);
						
		// Decrypting by password needs all three values from this result, plus the same password
		// and iteration count.
		return new SymmetricEncryptionResult(ivBase64, saltBase64, encryptedMessageBase64);
	}
	
	/**
	 * @param spec
	 * @param encryptedText
	 * @param iterations
	 * @return
	 * @throws Exception
	 */
	private SymmetricEncryptionResult encryptSymmetric(SymmetricPasswordKeySpec spec, String encryptedText, int iterations) throws Exception {
		// Takes a key that has already been derived, so no PBKDF2 runs here.
		if (base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		
		logger.debug("Verschlüssele symmetrisch...");
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		if (cipher == null) {
			throw new EncryptionException("Symmetrische Verschlüsselung nicht verfügbar");
		}
				
		// The spec's password field holds the encoded derived key bytes; 32 decoded bytes give
		// AES-256.
		SecretKeySpec secretKeySpecification = new SecretKeySpec(base64.decode(spec.getPassword()), "AES");
		
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecification);	 
		byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
		byte[] encryptedMessageBytes = cipher.doFinal(encryptedText.getBytes("UTF-8"));
		
		String ivBase64 = base64.encode(iv);
		String encryptedMessageBase64 = base64.encode(encryptedMessageBytes);
		
		// The salt is copied from the spec so that the result has the same shape; decryption with
		// isPasswordKey true does not read it.
		return new SymmetricEncryptionResult(ivBase64, spec.getSalt(), encryptedMessageBase64);
	}
	
	/**
	 * @param password
	 * @param iterations
	 * @return
	 * @throws InvalidKeySpecException
	 * @throws EncryptionException 
	 * @throws NoSuchAlgorithmException 
	 */
	private synchronized SymmetricPasswordKeySpec createKeySpecForPassword(String password, int iterations) throws InvalidKeySpecException, EncryptionException, NoSuchAlgorithmException {
		// Runs the PBKDF2 derivation while holding the instance lock, so concurrent derivations
		// run one at a time.
		if (base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");

		byte[] saltBytes = new byte[SALT_LENGTH];
		SecureRandom random = new SecureRandom();
        random.nextBytes(saltBytes);
        
		KeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, iterations, 256);
		
		// The input password is dropped after this step; only the derived key and its salt are
		// returned, and that key is what later goes to the devices.
		SecretKey key = factory.generateSecret(spec);
		
		String saltBase64 = base64.encode(saltBytes);
		String keyBase64 = base64.encode(key.getEncoded());
		
		return new SymmetricPasswordKeySpec(keyBase64, saltBase64);
	}
	
	/**
	 * @param encryptionResults
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public String decryptSymmetric(SymmetricEncryptionResult encryptionResults, String password) throws Exception {
		// The password path with default iterations: the key is derived from the password and the
		// stored salt.
		return decryptSymmetric(encryptionResults, password, DEFAULT_ITERATION_COUNT, false);
	}
	
	/**
	 * @param encryptionResults
	 * @param password
	 * @param isPasswordKey
	 * @return
	 * @throws Exception
	 */
	public String decryptSymmetric(SymmetricEncryptionResult encryptionResults, String password, boolean isPasswordKey) throws Exception {
		// Lets callers choose between a password and an already-encoded AES key, still with
		// default iterations.
		return decryptSymmetric(encryptionResults, password, DEFAULT_ITERATION_COUNT, isPasswordKey);
	}
	
	/**
	 * @param privateKey
	 * @param encryptionResult
	 * @return
	 * @throws Exception
	 */
	public String decryptAsymmetricSymmetric(PrivateKey privateKey, AsymmetricEncryptionDataResponse encryptionResult) throws Exception {
		// The RSA layer yields the encoded AES key itself, so the symmetric step uses it directly
		// and skips the salt and iteration count.
		String password = decryptAsymmetric(privateKey, encryptionResult.getAsymmetric().getEncryptedTextAndPassword().getEncryptedPassword());
		return decryptSymmetric(encryptionResult.getSymmetric(), password, true);
	}
	
	/**
	 * @param encryptionResults
	 * @param password
	 * @param iterations
	 * @param isPasswordKey
	 * @return
	 * @throws Exception
	 */
	public String decryptSymmetric(SymmetricEncryptionResult encryptionResults, String password, int iterations, boolean isPasswordKey) throws Exception {
		if (base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		
		logger.debug("Entschlüssele symmetrisch...");
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		if (cipher == null) {
			throw new EncryptionException("Symmetrische Verschlüsselung nicht verfügbar");
		}
		
		SecretKeySpec secret;
		
		// When true, the string is taken as the encoded AES key bytes; when false, it is run
		// through PBKDF2.
		if (isPasswordKey) {
			secret = new SecretKeySpec(base64.decode(password), "AES");
		} else {
			// Rebuilds the key from the stored salt; a different iteration count or password
			// yields a different key.
			KeySpec spec = new PBEKeySpec(password.toCharArray(),	base64.decode(encryptionResults.getSalt()), iterations, 256);
		
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
			SecretKey key = factory.generateSecret(spec);
			
			secret = new SecretKeySpec(key.getEncoded(), "AES");
		}
		
		// The IV must be the one stored at encryption time; with CBC a wrong IV corrupts only the
		// first 16-byte block of the output.
		cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(base64.decode(encryptionResults.getIv())));
		
		byte[] encryptedMessageBytes = base64.decode(encryptionResults.getEncryptedMessage());
		
		// A wrong key usually shows up here as a padding failure thrown from doFinal rather than
		// as wrong text.
		return new String(cipher.doFinal(encryptedMessageBytes), "UTF-8");
	}
	
	/**
	 * @param pushDevices
	 * @param encryptedText
	 * @param iterations
	 * @return
	 * @throws Exception 
	 */
	public PushDeviceEncryptionResults encryptAsymmetricSymmetric(List<PushDevice> pushDevices, String encryptedText, int iterations) throws Exception {		
		logger.info("Führe parallele Verarbeitung aus...");
		long start = System.currentTimeMillis();
		
		SymmetricEncryptionResult encryptedMessage = null;
		SymmetricPasswordKeySpec password = null;
		
		int retries = 0;
		int maxRetries = 5;
		boolean isSuccessful = false;
		
		// Makes up to five attempts; each one derives a new random key and checks that the
		// ciphertext decrypts back to the input.
		while (!isSuccessful && retries++ < maxRetries) {		
			try {
				password = createEncryptionPassword(iterations);
				
				encryptedMessage = encryptSymmetric(password, encryptedText, iterations);
				
				try {
					// Round-trip check: decrypts with the same encoded key and compares against
					// the original text before any device is served.
					if (!decryptSymmetric(encryptedMessage, password.getPassword(), true).equals(encryptedText)) {
						throw new EncryptionException("Entschlüsselung von Symmetrischem Ciphertext liefert anderes Ergebnis als Input (textToEncrypt)");
					}
				} catch (Exception e) {
					throw new EncryptionException("Symmetrischer Ciphertext konnte nicht entschlüsselt werden", e);
				}
				
				isSuccessful = true;
				
			} catch (Exception e) {
				// After the fifth failure the last cause is wrapped and nothing reaches the
				// devices; earlier failures wait 100 ms and try again.
				if (retries >= maxRetries) {
					logger.error("Fehler bei der symmetrischen Verschlüsselung", e);
					throw new EncryptionException(e);
					
				} else {
					logger.warn("Fehler bei der symmetrischen Verschlüsselung");
					logger.debug("Fehler bei der symmetrischen Verschlüsselung", e);
					
					try {
						Thread.sleep(100);
					} catch (Exception ex) {}
				}
			}
		}
		
		AsymmetricEncryptionData encryptionData = new AsymmetricEncryptionData();
		
		PushDeviceEncryptionResults pushDeviceResults = new PushDeviceEncryptionResults();
		
		// A cached pool starts threads as they are needed, so many devices can be handled at the
		// same time.
		ExecutorService taskExecutor = Executors.newCachedThreadPool();
	    List<Callable<AsymmetricEncryptionResult>> callables = new ArrayList<>();
	    List<AsymmetricEncryptionDataPerDevice> devices = new ArrayList<>();
	    
	    Map<String, PushDevice> deviceMap = new HashMap<>();
	    
	    for (PushDevice device : pushDevices) {
	    	// Results are matched back to devices by public key; devices that share a key share
	    	// one map entry, and the later device replaces the earlier.
	    	deviceMap.put(device.getPublicKey(), device);
	    	
	    	try {
	    		Callable<AsymmetricEncryptionResult> encryptionCallable = new EncryptionCallable(device.getPublicKey(), password.getPassword());
	    		callables.add(encryptionCallable);
	    		
	    	} catch (Exception e) {
	    		logger.error("Fehler bei der asymmetrischen Verschlüsselung für Gerät {}", device);
	    		
	    		// A device whose task cannot be built is marked failed right away; it stays in the
	    		// map, and the final loop avoids adding it a second time.
	    		pushDeviceResults.addFailedDevice(device);
	    	}
	    }
	    
	    // invokeAll blocks until every task has finished, so the shutdown and wait that follow
	    // return without delay.
	    List<Future<AsymmetricEncryptionResult>> results = taskExecutor.invokeAll(callables);
	    
	    taskExecutor.shutdown();
	    taskExecutor.awaitTermination(1, TimeUnit.MINUTES);
	    
	    for (Future<AsymmetricEncryptionResult> futureEncryptionResult : results) {
	    	try {
	    		AsymmetricEncryptionResult asymmetricEncryptionResult = futureEncryptionResult.get();
	    		
	    		AsymmetricEncryptionDataPerDevice dataSet = new AsymmetricEncryptionDataPerDevice();
	    		dataSet.setEncryptedTextAndPassword(asymmetricEncryptionResult);
	    		
	    		// Finds the device by the public key carried in the result and removes it, so the
	    		// map ends up holding only devices without a successful result.
	    		PushDevice currentPushDevice = deviceMap.get(asymmetricEncryptionResult.getPublicKey());
	    		
	    		dataSet.setaPagerPro(currentPushDevice.getEmail());
	    		dataSet.setMobil(currentPushDevice.getPhoneNumber());
	    		
	    		pushDeviceResults.addSuccessfulDevice(currentPushDevice);
	    		deviceMap.remove(currentPushDevice.getPublicKey());
	    		
	    		devices.add(dataSet);
	    		
	    	} catch (ExecutionException e) {
	    		// A failed task is only logged; its device stays in the map and is marked failed
	    		// below.
	    		logger.warn("Fehler bei Verschlüsselung", e.getCause());
	    	}
	    }
	    
	    encryptionData.setDevices(devices);
	    encryptionData.setEncryptedMessage(encryptedMessage);
	    
	    String messageContent = encryptionData.getEncryptedMessage().getEncryptedMessage();
	    
	    // The signature covers only the encoded ciphertext string, not the IV, salt or device
	    // data, and it needs initSignature, or SignatureException is thrown after all the
	    // encryption work.
	    encryptionData.setSignature(this.sign(messageContent));
	    
	    long total = System.currentTimeMillis() - start;
	    logger.info("Dauer der Verarbeitung: {}ms", total);
	    
	    // Anything left in the map had no successful result; the contains check stops devices
	    // already marked failed from being added twice.
	    for (PushDevice device : deviceMap.values()) {
	    	if (!pushDeviceResults.getFailedDevices().contains(device)) {
	    		pushDeviceResults.addFailedDevice(device);
	    	}
	    }
	    
		pushDeviceResults.setAsymmetricEncryptionData(encryptionData);
		
		return pushDeviceResults;
	}
	
	/**
	 * @param iterations
	 * @return
	 * @throws EncryptionException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException 
	 */
	public SymmetricPasswordKeySpec createEncryptionPassword(int iterations) throws EncryptionException, InvalidKeySpecException, NoSuchAlgorithmException {
		logger.debug("Erstelle zufälliges Passwort...");
		// The random AES key, in encoded form, serves only as the PBKDF2 password input.
		String password = createRandomPassword();
		// Logs the byte length of the encoded password in the platform default charset.
		logger.debug("Anzahl Bytes: " + password.getBytes().length);
		logger.debug("Verschlüssele Alarmtext symmetrisch...");
		
		SymmetricPasswordKeySpec spec = createKeySpecForPassword(password, iterations);
		
		return spec;
	}
	
	/** 
	 * @param pushDevices
	 * @param encryptedText
	 * @return
	 * @throws Exception
	 */
	public PushDeviceEncryptionResults encryptAsymmetricSymmetric(List<PushDevice> pushDevices, String encryptedText) throws Exception {
		// Uses DEFAULT_ITERATION_COUNT for the key derivation.
		return encryptAsymmetricSymmetric(pushDevices, encryptedText, DEFAULT_ITERATION_COUNT);
	}
	
	/**
	 * @return String
	 * @throws EncryptionException 
	 */
	public String createRandomPassword() throws EncryptionException {
		if (base64 == null) {
			throw new EncryptionException("Verschlüsselung nicht verfügbar, da Initialisierung fehlgeschlagen ist");
		}
		
		try {
			KeyGenerator keyGen;
	
			keyGen = KeyGenerator.getInstance("AES");
			// Requests a 256-bit key; the encoded key bytes become the random password, and any
			// provider failure is wrapped in EncryptionException.
			keyGen.init(256);
	
			SecretKey secret = keyGen.generateKey();
			
			return base64.encode(secret.getEncoded());
			
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}
}

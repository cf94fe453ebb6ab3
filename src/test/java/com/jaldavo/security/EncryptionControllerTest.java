/*
 * All tests share the singleton controller, set up once in init with java.util.Base64 for encoding
 * and a signature key folder. Every test depends on that setup having run first. The alarm test
 * builds two devices with fresh RSA keys and encrypts one alarm for both. It then feeds each
 * device's part, wrapped as a server response, back through decryption and checks the signature
 * over the encrypted message.
 */
package com.jaldavo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaldavo.security.interfaces.IBase64EncoderDecoder;

import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.fe2.responses.AsymmetricEncryptionDataResponse;
import de.jaldavo.firemergency.security.AsymmetricEncryptionData;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataPerDevice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server encrypts an alarm for several devices; each device decrypts it; the server's signature verifies. */
public class EncryptionControllerTest {

	private static final EncryptionController CONTROLLER = EncryptionController.getInstance();

	@BeforeClass
	public static void init() throws Exception {
		CONTROLLER.init(new IBase64EncoderDecoder() {
			@Override
			public String encode(byte[] input) {
				return Base64.getEncoder().encodeToString(input);
			}

			@Override
			public byte[] decode(String input) {
				return Base64.getDecoder().decode(input);
			}
		});
		// The folder is a newly created, empty temporary directory on each run.
		CONTROLLER.initSignature(Files.createTempDirectory("server-keys").toFile());
	}

	@Test
	public void everyDeviceDecryptsTheAlarmEncryptedForIt() throws Exception {
		String alarm = "{\"message\":\"Brand B3 – Hauptstraße 5, Gefahr für Personen\"}";
		List<PushDevice> devices = new ArrayList<>();
		List<KeyPair> keys = new ArrayList<>();
		// Each device gets its own 2048-bit RSA pair; its public key is sent as Base64 of the
		// key's X.509 encoding.
		for (String email : new String[] {"a@example.org", "b@example.org"}) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keyPair = generator.generateKeyPair();
			keys.add(keyPair);
			PushDevice device = new PushDevice(email);
			device.setPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
			devices.add(device);
		}

		AsymmetricEncryptionData data = CONTROLLER.encryptAsymmetricSymmetric(devices, alarm).getAsymmetricEncryptionData();
		assertEquals(2, data.getDevices().size());
		Gson gson = new Gson();
		for (AsymmetricEncryptionDataPerDevice perDevice : data.getDevices()) {
			// Maps an entry back to its key pair by comparing public key strings; any key that
			// does not match device 0 is taken as device 1, which holds for exactly two devices.
			int index = perDevice.getEncryptedTextAndPassword().getPublicKey().equals(devices.get(0).getPublicKey()) ? 0 : 1;
			// Rebuilds the JSON with "asymmetric" and "symmetric" members, so decryption reads the
			// same Gson-deserialized response type a device receives.
			JsonObject response = new JsonObject();
			response.add("asymmetric", gson.toJsonTree(perDevice));
			response.add("symmetric", gson.toJsonTree(data.getEncryptedMessage()));
			AsymmetricEncryptionDataResponse received = gson.fromJson(response, AsymmetricEncryptionDataResponse.class);
			assertEquals(alarm, CONTROLLER.decryptAsymmetricSymmetric(keys.get(index).getPrivate(), received));
		}

		// The signature covers the encrypted message string; one appended character must make
		// verification fail.
		String signed = data.getEncryptedMessage().getEncryptedMessage();
		assertTrue(verify(signed, data.getSignature()));
		assertFalse(verify(signed + "x", data.getSignature()));
	}

	@Test
	public void symmetricRoundTripNeedsTheSamePassword() throws Exception {
		String message = "sec@t";
		// Encryption and decryption use the same password and the same numeric argument 1000.
		String decrypted = CONTROLLER.decryptSymmetric(CONTROLLER.encryptSymmetric("1234", message, 1000), "1234", 1000, false);
		assertEquals(message, decrypted);
		try {
			// A wrong password passes the test either by giving different text or by throwing.
			assertFalse(message.equals(CONTROLLER.decryptSymmetric(CONTROLLER.encryptSymmetric("1234", message, 1000), "4321", 1000, false)));
		} catch (Exception wrongKey) {
			// a wrong password fails the padding check
		}
	}

	private static boolean verify(String text, String signature) throws Exception {
		// Checks with SHA1WithRSA against the controller's Base64 public key and takes the text's
		// bytes as UTF-8.
		Signature verifier = Signature.getInstance("SHA1WithRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(CONTROLLER.getPublicKey()))));
		verifier.update(text.getBytes(StandardCharsets.UTF_8));
		return verifier.verify(Base64.getDecoder().decode(signature));
	}
}

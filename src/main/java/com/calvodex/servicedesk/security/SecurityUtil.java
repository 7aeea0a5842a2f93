/*
 * Seals name/value maps into one opaque link parameter, opens it again, and masks e-mail addresses
 * for logs. encryptParamValues joins the pairs as a URL-encoded query string, encrypts it under a
 * fresh random IV and puts the IV in front. decryptParamValues splits the IV off, lets GCM verify
 * the tag, and parses the pairs. Both derive the key from the setting on every call, so changing
 * the setting makes earlier links unreadable.
 */
package com.calvodex.servicedesk.security;

import com.calvodex.servicedesk.utils.AppSettings;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Parameters sent out in links (e.g. a survey mail's surveyData): name/value pairs encrypted with AES-GCM under the
 * key of the setting security.param.key, as URL-safe Base64 of the IV and the cipher text.
 */
public class SecurityUtil {

	private static final SecurityUtil INSTANCE = new SecurityUtil();
	private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
	private static final int IV_LENGTH = 12;

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		// The SHA-256 hash of the setting, cut to its first 16 bytes, gives an AES-128 key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(AppSettings.get("security.param.key", "").getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/** The values as one encrypted link parameter. */
	public String encryptParamValues(Map<String, String> values) throws GeneralSecurityException {
		StringBuilder plain = new StringBuilder();
		// Names and values are URL-encoded so that an & or = inside them cannot split pairs.
		// Example: {a: "x&y"} becomes a=x%26y.
		values.forEach((k, v) -> plain.append(plain.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call, so sealing the same map twice gives different texts.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
		// Layout: 12 IV bytes, then the cipher text with the 16-byte tag that GCM appends.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}

	/** The values of an encrypted link parameter; null when it is not one made with this key (altered or made up). */
	public Map<String, String> decryptParamValues(String encrypted) {
		try {
			byte[] data = Base64.getUrlDecoder().decode(encrypted.trim());
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes are the IV. doFinal checks the tag and throws on any change, and
			// the catch turns that into null.
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
			String plain = new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
			Map<String, String> values = new LinkedHashMap<>();
			for (String pair : plain.split("&")) {
				// A pair without = makes substring throw, and the whole result is then null.
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			return values;
		} catch (GeneralSecurityException | RuntimeException e) {
			LOGGER.log(Level.INFO, "Invalid link parameter: {0}", e.toString());
			return null;
		}
	}

	/** The text with every e-mail address masked (the local part but its first letter starred), for logs. */
	public String getMaskedContent(String content) {
		return content == null ? null : content.replaceAll("(?<=[\\s,;:<]|^)([^\\s,;:<@])[^\\s,;:<@]*@", "$1***@");
	}
}

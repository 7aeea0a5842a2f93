/*
 * Signs an entity name, a record id and a user into a URL-safe token with a key made once per
 * process.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tokens that let a page load the inline images of a record: an HMAC-SHA256 of the entity, the
 * record id and the user, under a key made at start (tokens hold until the server restarts).
 */
public class InlineImageUtil {

	private static final InlineImageUtil INSTANCE = new InlineImageUtil();
	private final byte[] key = new byte[32];

	private InlineImageUtil() {
		// Filled once, when the shared instance is built; every token depends on it.
		new SecureRandom().nextBytes(key);
	}

	public static InlineImageUtil getInstance() {
		return INSTANCE;
	}

	/** The token of the record's images for the user (null: any user). */
	public String getImageToken(String entityName, Long id, Long userId) throws Exception {
		// A new Mac is made for each call, since a Mac instance holds state and is not meant to be
		// shared between threads.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		// A null userId enters the text as "null" and so gets its own token; the 32 bytes of HMAC
		// encode to 43 characters.
		byte[] sig = mac.doFinal((entityName + ":" + id + ":" + userId).getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
	}
}

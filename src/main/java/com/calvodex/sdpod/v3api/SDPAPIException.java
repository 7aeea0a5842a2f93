/*
 * The checked exception of the v3 API. It holds a status code, the field it concerns and a message
 * key with its arguments. A message key that is not given is chosen from the code, and getMessage
 * localizes the key with its arguments each time it is called.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * A v3 API failure with its status code (4000 failure, 4001 invalid value, 4002 not authorised,
 * 4004 operation failed, 4007 not found, 4012 mandatory field missing), the field it is about, and
 * a message key of the message bundle (or a plain message).
 */
public class SDPAPIException extends Exception {

	private final int code;
	private final String fieldName;
	private final Object[] args;

	public SDPAPIException(int code) {
		// Example: new SDPAPIException(4007) uses the key sdp.api.record.notfound with the
		// argument list {null}.
		this(defaultKey(code), code, null);
	}

	public SDPAPIException(String messageKey, int code) {
		this(messageKey, code, null);
	}

	public SDPAPIException(int code, String fieldName) {
		this(defaultKey(code), code, fieldName);
	}

	public SDPAPIException(String messageKey, int code, String fieldName, Object... args) {
		super(messageKey);
		this.code = code;
		this.fieldName = fieldName;
		// Without explicit arguments, the field name is the only one, so new SDPAPIException(4001,
		// "input_data") localizes sdp.api.invalid.value with "input_data".
		this.args = args == null || args.length == 0 ? new Object[] { fieldName } : args;
	}

	public int getErrorCode() {
		return code;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** The localized message. */
	@Override
	public String getMessage() {
		// The key is stored as the plain exception message; localization happens on every call.
		return EntityMessages.localize(super.getMessage(), args);
	}

	private static String defaultKey(int code) {
		// 4000, 4004 and any other code not listed fall back to the operation-failed key.
		switch (code) {
		case 4001: return "sdp.api.invalid.value";
		case 4002: return "sdp.api.not.authorized";
		case 4007: return "sdp.api.record.notfound";
		case 4012: return "sdp.api.mandatory.field.missing";
		default: return "sdp.api.operation.failed";
		}
	}
}

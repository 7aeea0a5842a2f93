/*
 * Maps each v3 operation to its HTTP method, and an HTTP method back to its operation.
 */
package com.calvodex.sdpod.v3api;

/** The operation of a v3 request; the HTTP method gives it. */
public enum EntityOperation {
	GET("GET"), ADD("POST"), UPDATE("PUT"), DELETE("DELETE");

	private final String httpMethod;

	EntityOperation(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	/** The operation of an HTTP method, or null for a method the API does not serve. */
	public static EntityOperation getOperationForMethod(String httpMethod) {
		for (EntityOperation op : values()) {
			// The match ignores case, so "post" and "POST" both give ADD; PATCH, HEAD or a null
			// method match nothing and give null.
			if (op.httpMethod.equalsIgnoreCase(httpMethod)) {
				return op;
			}
		}
		return null;
	}
}

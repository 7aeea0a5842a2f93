/*
 * The kinds of entity write that an EntityEvent reports to listeners.
 */
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
	ADD, UPDATE, DELETE, MARKED_AS_DELETED
}

/*
 * Implemented by classes that are told of an entity's writes; only afterDBEvent must be written,
 * since beforeDBEvent does nothing by default.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Told of an entity's writes: beforeDBEvent before the write (an exception aborts the operation),
 * afterDBEvent after it, in the same request. Built with the no-arg constructor.
 */
public interface EntityListener {

	default void beforeDBEvent(EntityEvent event) throws Exception {
	}

	void afterDBEvent(EntityEvent event) throws Exception;
}

/*
 * Carries what the authorisation step needs to judge a call: the operation, the record id and, for
 * an existing record, its stored bean. All fields are public and set through the constructor.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/** What the authorisation step knows: the operation and, for an existing record, the stored bean. */
public class AuthInfo {

	public EntityOperation operation;
	public Long entityId;
	/** The stored record before an UPDATE or DELETE (and for a GET by id). */
	public EntityBeanObject oldBean;

	public AuthInfo(EntityOperation operation, Long entityId, EntityBeanObject oldBean) {
		this.operation = operation;
		this.entityId = entityId;
		this.oldBean = oldBean;
	}
}

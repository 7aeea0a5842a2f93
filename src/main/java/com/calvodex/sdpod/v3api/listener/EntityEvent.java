/*
 * Carries one write on an entity to its listeners: the event type, the entity, the request, the
 * bean being written, the stored bean before it and the field differences.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.Serializable;
import java.util.Map;

/** A write on an entity: the bean being written (null for a delete) and the stored one before it. */
public class EntityEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private final EventType type;
	/**
	 * The entity and the request are transient, so a serialized event comes back without them.
	 */
	private final transient Entity entity;
	public EntityBeanObject new_beanobj;
	public EntityBeanObject old_ro_beanobj;
	public transient APIRequest request;
	/**
	 * Keyed by field name; listeners look up a field such as owner here to see whether it changed.
	 */
	public Map<String, FieldDiff> differingValues;

	public EntityEvent(EventType type, Entity entity, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean, Map<String, FieldDiff> diff) {
		this.type = type;
		this.entity = entity;
		this.request = request;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
		this.differingValues = diff;
	}

	public EventType getType() {
		return type;
	}

	public Entity getEntity() {
		return entity;
	}

	/** Whether the record is moved to the trash rather than deleted. */
	public boolean isMarkedAsDeleted() {
		return type == EventType.MARKED_AS_DELETED;
	}
}

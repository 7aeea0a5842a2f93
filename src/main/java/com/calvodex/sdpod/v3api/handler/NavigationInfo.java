/*
 * Carries the parent of a nested request to the handler, which uses the parent id to filter child
 * rows and to link new ones. The parent record is loaded lazily through the parent entity's
 * handler and then kept in the instance. Deeper nesting chains instances through the grandparent
 * link.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/** The parent of a nested request (/<parent plural>/<id>/<child plural>...): entity, id, bean and link field. */
public class NavigationInfo {

	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	private EntityBeanObject parentBean;
	private NavigationInfo grandParentInfo;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, EntityBeanObject parentBean) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.parentBean = parentBean;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	/** The child entity's field that refers to the parent. */
	public Field getRefField() {
		return refField;
	}

	/** The parent record, read when first asked for. */
	public EntityBeanObject getParentBean() {
		if (parentBean == null) {
			try {
				// The cast needs the parent's handler to extend DefaultEntityHandler. A parent
				// that does not exist gives null here and is read again on the next call.
				parentBean = ((DefaultEntityHandler) parentEntity.getHandlerInstance()).get(parentId);
			} catch (Exception e) {
				// Checked failures are wrapped in an unchecked exception so that this getter
				// declares none.
				throw new IllegalStateException("Parent " + parentEntity + " " + parentId + " could not be read", e);
			}
		}
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
	}

	/** The parent of the parent (of a path nested two levels deep), or null. */
	public NavigationInfo getGrandParentInfo() {
		return grandParentInfo;
	}

	public void setGrandParentInfo(NavigationInfo grandParentInfo) {
		this.grandParentInfo = grandParentInfo;
	}
}

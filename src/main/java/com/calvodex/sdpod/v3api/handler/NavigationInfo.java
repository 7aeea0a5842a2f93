package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/** The parent of a nested request (/<parent plural>/<id>/<child plural>...): entity, id, bean and link field. */
public class NavigationInfo {

	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	private EntityBeanObject parentBean;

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

	/** The parent record. */
	public EntityBeanObject getParentBean() {
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
	}
}

/*
 * Reads one option record through SDPAPIUtil by the pick-list entity's name and the option id. A
 * null entity returns null without a lookup.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/** Custom (additional) fields. */
public class AdditionalFieldUtil {

	/** The option of a pick-list entity (name, deleted), or null when the entity or the option is unknown. */
	public static EntityBeanObject getOptionsData(Entity optionEntity, Long optionId) throws Exception {
		return optionEntity == null ? null : SDPAPIUtil.getEntityBeanObject(optionEntity.getName(), optionId);
	}
}

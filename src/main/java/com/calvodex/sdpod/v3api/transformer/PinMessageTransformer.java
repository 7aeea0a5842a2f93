/*
 * Adds a "mentions" array, built from the text of a pinned message's "message" object, after the
 * base transformation; a pin without a message is left as the base produced it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Map;

import org.json.JSONArray;

public class PinMessageTransformer extends EntityTransformer {
	

	public PinMessageTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// Pin message
		EntityBeanObject msgBean = entityJson.getEntityBeanObject("message");
		// Skipped when there is no "message" bean, so pins without a message pass through
		// unchanged.
		if(entityJson.getEntityBeanObject("message") != null) {
			String pinMsgContent = entityJson.getEntityBeanObject("message").getString("text");
			JSONArray mentions = ChatUtil.getInstance().getMentionedUserDetails(pinMsgContent);
			msgBean.put("mentions", mentions);
		}
	}

}

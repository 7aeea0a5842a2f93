/*
 * Enriches chat message JSON after the base transformation, for GET and ADD only. An attachment
 * message gets its first attachment through an internal list API call. An action message has its
 * "text" rebuilt from "actions". A text message, and any message it replies to, gains a "mentions"
 * array. Messages other than notes lose "chat_note". On ADD, the "chat_message_time" sent in
 * "chat_info" is echoed back. User references in list views are expanded to partial user data, and
 * the "time" field gains a formatted value for the current user.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(ChatMessageTransformer.class.getName());

	/**
	 * Reassigned on every transform and format call rather than once in the constructor.
	 */
	private ServiceDeskUtil sdUtil = null;
	
	public ChatMessageTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest req = APIContext.getAPIRequest();
		new SDResourceBundle(req.userId);
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);		
		EntityOperation operation = APIContext.getAPIRequest().operation;
		sdUtil = ServiceDeskUtil.getInstance();
		
		// For any other operation only the base transformation is applied.
		if (EntityOperation.GET.equals(operation) || EntityOperation.ADD.equals(operation)) {
			
			String messageType = entityJson.getString("type");
			
			long messageId = entityJson.getLong("id");
			// The chat id comes from the parent in the navigation, so the message must be reached
			// under a chat.
			long chatid = navInfo.getParentId();

			if (messageType.equals("attachment")) {// Attachment details							
				JSONObject newListInfo = new JSONObject();
				// The path is built from both ids; for example, chat 5 and message 9 give
				// "/chats/5/messages/9/attachments", listed with an empty list info.
				APIResult apiResult = SDPAPIUtil.invokeListAPICall("attachment", newListInfo, "/chats/" + chatid + "/messages/" + messageId + "/attachments", null, false, false).result;
				// Only the first attachment in the result is attached to the message.
				JSONObject attachmentJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("attachments").getJSONObject(0);
				entityJson.put("attachment", attachmentJson);
			}
			if (messageType.equals("action")) {
					JSONObject actionObj = entityJson.getJSONObject("actions");
					String ret = ChatUtil.getInstance().getActionMessage(req.userId, actionObj);
					// The existing text is removed and replaced by the message built for the
					// current user from the "actions" object.
					entityJson.remove("text");
					entityJson.put("text", ret);
			}
			if(!messageType.equals("note")){
				entityJson.remove("chat_note");
			}
			if(messageType.equals("text")){
				String msgContent = entityJson.getString("text");
				JSONArray mentions = ChatUtil.getInstance().getMentionedUserDetails(msgContent);
				EntityBeanObject replyToBean = entityJson.getEntityBeanObject("reply_to");
				entityJson.put("mentions", mentions);
				// A reply target's mentions are computed from its own text, not from the reply.
				if(replyToBean != null) {
					String replyToMsgContent = replyToBean.getString("text");
					JSONArray replyToMentions = ChatUtil.getInstance().getMentionedUserDetails(replyToMsgContent);
					replyToBean.put("mentions", replyToMentions);
				}
			}
			JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
			// Only on ADD, and only when the input's "chat_info" object carries
			// "chat_message_time".
			if (EntityOperation.ADD.equals(operation) && inputData.getJSONObject("chat_info").has("chat_message_time")) {
				entityJson.put("chat_message_time", inputData.getJSONObject("chat_info").getLong("chat_message_time"));
			} 
		}
	}
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
		// Only for references to a user's identifier with a non-null value; whatever the base
		// class put is overwritten with partial user data fetched by that id.
		if (refEntity.getName().equals("user") && fieldInRefEntity.isIdentifier() && value != null) {
			JSONObject user = getRefEntityPartialData(Entity.getByName("user"), (Long) value);
			entityJSON.put(currentField.getName(), user);
		}
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		// For "time", the base-transformed value gets "formatted_value" when it is a JSONObject,
		// built from its "value" for the current user. Other fields go straight to the base
		// transformation.
		if (field.getName().equals("time")) {
			value = super.getTransformedValue(field, value, listInfo);
			if(value != null && value instanceof JSONObject) {
				JSONObject timeObj = (JSONObject)value;
				long timeVal = timeObj.getLong("value");
				sdUtil = ServiceDeskUtil.getInstance();
				long userId = sdUtil.getUserId();
				timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, timeVal));
			}
			return value;
		}
		return super.getTransformedValue(field, value, listInfo);
	}

}

/*
 * Validates a new chat message and then defers to the base entity validation. It checks that the
 * caller may post in the parent chat, and for additions it checks channel state, the chat feature
 * switches, chat status and the message body's shape for its type. Every failed check throws
 * SDPAPIException with a numeric code. The chat id comes from the request's parent navigation
 * info, and the chat's entity type drives most branches.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChatMessageValidator extends DefaultEntityValidator
{
	private static Logger logger = Logger.getLogger(ChatMessageValidator.class.getName());
	
	/**
	 * Both fields are reassigned from the singletons at the start of every validate call.
	 */
	private ServiceDeskUtil			sdUtil		= null;

	private ChannelUtil		channelutil 	= null;
	
	
	public ChatMessageValidator(Entity entity) 
	{
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception
	{
		EntityOperation operation = req.operation;
		sdUtil = ServiceDeskUtil.getInstance();
		channelutil = ChannelUtil.getInstance();
		Long userId = req.userId;
		ChatUtil chatUtil = ChatUtil.getInstance();
		Long chatId = req.navigationInfo.getParentId();
		String chat_entity_str = chatUtil.getChatEntityType(chatId);

			// Client requests fail with 4007 when the chat does not exist. An SD admin posting in
			// a requester_chat skips the "new_message" permission check; anyone else without it
			// gets 4002.
			if(req.requestPolicy.fromClient)
			{
				if (!chatUtil.isChatExists(chatId)) 
				{
					throw new SDPAPIException(4007);
				}
				else if(!(HdServiceDeskUtil.getInstance().isSDAdmin() && ("requester_chat".equals(chat_entity_str))))
				{
					if(!chatUtil.checkIsUserPermitted(chatId, userId, "new_message"))
					{
						throw new SDPAPIException(4002);
					}

				}
			}
		
			if (EntityOperation.ADD.equals(operation))
			{
					// This is a second type lookup with the same chatId. chat_entity and
					// chat_entity_str are each used in different conditions below.
					String chat_entity    = chatUtil.getChatEntityType(chatId);
				
					if("channel".equals(chat_entity))
					{
						Long channelId = chatUtil.getChatEntityId(chatId);
						// A channel chat needs a "Running" channel, an active member and the
						// "post_message" action. A non-member and a member without that action
						// both get 4002, each with its own message key.
						if(!channelutil.getChannelStatus(channelId).equals("Running"))
						{
							throw new SDPAPIException("api.chat.operation.not.allowed",4020);
						}
						 if(!channelutil.isActiveChannelUser(channelId, userId))
                                                {
                                                        throw new SDPAPIException("channel.member.not.contributer",4002);
                                                }
						else if(!channelutil.checkIfUserPermittedForAction(channelId,userId,"post_message"))
						{
							throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
						}						
					}
						
						// Chat must be enabled overall. Requesters outside channels also need
						// requester chat enabled and their user group allowed. Technicians need
						// technician chat unless the chat is a requester_chat, a tech_req_chat or
						// a channel.
						String userType = sdUtil.getUserType(userId);
						if(!chatUtil.getIsSDPChatEnabled())
						{
							throw new SDPAPIException("api.chat.disabled.message", 4020);
						}
						else if("Requester".equals(userType) && !("channel".equals(chat_entity)))
						{
							boolean isRequesterChatEnabled = chatUtil.isRequesterChatEnabled();
							if (!isRequesterChatEnabled) {
								throw new SDPAPIException("api.requester.chat.disabled.message", 4020);
							}
							boolean isChatEnabledForRequester = chatUtil.isChatEnabledForUserGroup(userId);
							if (!isChatEnabledForRequester) {
								throw new SDPAPIException("api.chat.user.disabled.message", 4020);
							}
						}
						else if ("Technician".equals(userType) && !("requester_chat".equals(chat_entity_str)) && 
								!("tech_req_chat".equals(chat_entity_str)) && !("channel".equals(chat_entity)))
						{
							if (!chatUtil.isTechnicianChatEnabled()) 
							{
								throw new SDPAPIException("api.tech.chat.disabled.message", 4020);
							}
						
						}
						
						if(req.requestPolicy.fromClient)
						{
						if(!(HdServiceDeskUtil.getInstance().isSDAdmin() && ("requester_chat".equals(chat_entity_str))) && !chatUtil.checkIsUserPermitted(chatId, userId, "new_message"))
						{
								throw new SDPAPIException(4002);
						}
					}
					// Only chats in status "New" or "Running" take messages. A chat that does not
					// exist skips this check.
					if (chatUtil.isChatExists(chatId))
					{
						String chatStatus = chatUtil.getChatStatus(chatId);
						if (!("New".equals(chatStatus) || "Running".equals(chatStatus)))
						{
							throw new SDPAPIException("api.chat.send.message.warning", 4020);
						}
				    }
				    // Each type must carry exactly its own key: "text", "chat_note" or
				    // "attachments". For example, a text message that also has attachments fails
				    // with 4001, and other type values are not checked here.
				    JSONObject inputDataObject = currentBean;
				    String messageType = inputDataObject.getString("type");
					if ("text".equals(messageType)) 
					{
						if (!(inputDataObject.has("text") && !inputDataObject.has("chat_note") && !inputDataObject.has("attachments"))) 
						{
							throw new SDPAPIException(4001);
						}
					}
					else if ("note".equals(messageType))
					{
						if (!(!inputDataObject.has("text") && inputDataObject.has("chat_note") && !inputDataObject.has("attachments"))) 
						{
							throw new SDPAPIException(4001);
						}
						// Notes are accepted only in a requester_chat and only from technicians.
						if (!("requester_chat".equals(chat_entity))) 
						{
							throw new SDPAPIException(4001);
						} 
						else if (!("Technician".equals(userType))) 
						{
							throw new SDPAPIException(4001);
						}
						
					} 
					else if ("attachment".equals(messageType)) 
					{
						 if (!(!inputDataObject.has("text") && !inputDataObject.has("chat_note") && inputDataObject.has("attachments"))) 
						{
							throw new SDPAPIException(4001);
						}
					}
					
					// A reply must itself be text and may target only a text message. A parent
					// whose type lookup returns null is accepted.
					if (inputDataObject.has("reply_to"))
					{
						if(!("text".equals(messageType)))
						{
						  throw new SDPAPIException(4001);
						}
						JSONObject replyToObject = inputDataObject.getJSONObject("reply_to");
						Long parentMsgId = replyToObject.getLong("id");
						String parentMsgType = chatUtil.getChatMessageType(parentMsgId);
						if(parentMsgType != null && !("text".equals(parentMsgType)))
						{
						  throw new SDPAPIException(4001);
						}
						
					}
				
				
			}
		
		// This is reached only when no check above threw.
		return super.validate(diff, currentBean, req);
	}

}

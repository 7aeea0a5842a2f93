/*
 * Exposes telephony call events and a user listing through convenience operations, which run only
 * when the Telephony integration and CTI are both enabled; otherwise error 4002 is thrown.
 * make_call, drop_call and pick_call pass caller and callee to TelephonyListenerImpl and answer
 * with a success message, while users is delegated to the parent handler. List queries are
 * restricted to the Services row named Telephony, and the referred entity is user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import org.json.JSONObject;

public class TelephonyEntityHandler extends DefaultEntityHandler {


	public TelephonyEntityHandler(Entity entity) {
		super(entity);
	
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) 
	{
		// Ignores the query and the list input; every list is filtered to the Services row with
		// SERVICENAME Telephony.
		return new Criteria(Column.getColumn("Services", "SERVICENAME"),"Telephony",QueryConstants.EQUAL);
	}

	public Entity getRefferedEntity(EntityBeanObject beanObj) 
	{
		// Returns the user entity whatever bean is passed.
		return Entity.getByName("user");
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception 
	{	
		String operationName = apiRequest.convenienceOperationName;
		JSONObject input = apiRequest.inputData.getInputJSON();
		String from = null;
		String to = null;
		// Every operation except users reads caller and callee, and getString throws if either is
		// missing; this happens before the enabled check.
		if(!("users").equals(operationName))
		{
			 from = input.getString("caller");
			 to = input.getString("callee");
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
		if(IntegrationUtil.getInstance().isServiceEnabled("Telephony") && ServiceDeskUtil.getInstance().isCTIEnabled())
		{
			if("make_call".equals(operationName))
			{
				int fromCount =0;
				try
				{
					// A NullPointerException while looking up the callee's extension is treated as
					// an unknown callee, answered with an invalid-user failure, and no call is
					// placed.
					TelephonyUtil.getInstance().getExtForSIP(to);
				}
				catch(NullPointerException e)
				{
					EntityMessages em = new EntityMessages();
					em.addLocalizedMesasge(MessageType.FAILED,"sdp.admin.workflow.statement.invaliduser", new Object[]{to,"Users"});
					er.addMessages(em);
					return new APIResult(er);
				}
				
				try
				{
					// For the caller, a NullPointerException is only counted; the call is refused
					// only if the user record for that extension also has no AaaUser table.
					TelephonyUtil.getInstance().getExtForSIP(from);
				}
				catch(NullPointerException e)
				{
					fromCount=fromCount+1;
				}
				DataObject callerDO = UserAdminUtil.getInstance().getUserDOForExtension(from);
				// For example, a caller without a SIP extension whose extension still maps to a
				// user goes on to the call.
				if(!callerDO.containsTable("AaaUser"))
				{
					if(fromCount>0)
					{
						EntityMessages em = new EntityMessages();
						em.addLocalizedMesasge(MessageType.FAILED,"sdp.admin.workflow.statement.invaliduser", new Object[]{from,"Users"});
						er.addMessages(em);
						return new APIResult(er);
					}
					
				}
				TelephonyListenerImpl.getInstance().incomingCall(from, to);
			}
			else if("drop_call".equals(operationName))
			{
				TelephonyListenerImpl.getInstance().callHungUp(from, to);
			}
			else if("pick_call".equals(operationName))
			{
				TelephonyListenerImpl.getInstance().callPickedUp(from, to);
			}
			else if(("users").equals(operationName))
			{	
				// users returns the parent's result instead of the telephony success message.
				return super.handleOperation(apiRequest);
				
			}
			// Any operation name other than users that reaches here gets the success message,
			// whether or not a branch above matched it.
			EntityMessages em = new EntityMessages();
			em.addLocalizedSuccessMessage("com.me.admin.telephony.api.success");
			er.addMessages(em);
			return new APIResult(er);
		}
		// Reached only when Telephony or CTI is disabled, whatever the operation.
		throw new SDPAPIException("sdp.api.authentication.notenabled",4002);
	}
	
}

/*
 * Controls access to call-history records in two ways. Authorization adds rules on top of the
 * parent check for updates and reads. List queries are scoped so that users without SDAdmin see
 * only calls where they are the caller or the receiver.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import org.json.JSONArray;

public class TelephonyHistoryHandler extends DefaultEntityHandler {

	public TelephonyHistoryHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		Long callerId =0L;
		Long receiverId =0L;
		if(super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			// On a non-empty update, SDAdmin passes. The stored caller or receiver also passes,
			// provided any nonzero entity_id in the input passes the work order access check;
			// anyone else is refused.
			if("UPDATE".equals(apiRequest.operation.toString()) && !eob.isEmpty()) 
			{
				EntityBeanObject oldBean = info.oldBean;
				// With no old bean, an update skips this check and, as it is not a GET, ends at
				// the final true.
				if(oldBean != null) {
					// A missing caller or receiver object gives an empty bean, so its id reads as
					// 0.
					callerId = oldBean.optJSONObject("caller", new EntityBeanObject()).optLong("id");
					receiverId = oldBean.optJSONObject("receiver", new EntityBeanObject()).optLong("id");
					Long userId = apiRequest.userId ;	
					if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
						return true;
					}
					if(userId.equals(callerId) || userId.equals(receiverId)){
						if(eob.optLong("entity_id")!=0){
							Long entity_id = eob.getLong("entity_id");
							if(!(WorkOrderUtil.getInstance().checkUserAccessPersmission(entity_id))){
								return false;
							}
						}
					return true;
					}
					return false;
				}
			}
			if(EntityOperation.GET.equals(apiRequest.operation) ){
				// && binds tighter than ||, so SDAdmin always passes, and SDOrgAdmin passes only
				// in an ESM directory.
				if(MDHThreadLocal.isESMDirectory() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
					return true;
				}else if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
					return false;
				}else if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
					// Technicians may read history only if telephony is enabled for their user id;
					// user types other than Requester and Technician pass.
					return TelephonyUtil.getInstance().isTelephonyEnabled(ServiceDeskUtil.getInstance().getUserId());
				}
			}
			// Operations that are neither a checked update nor a GET pass once the parent has
			// authorized them.
			return true;
		}
		return false;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			Long userId = apiRequest.userId;
			Criteria receiverCrit = new Criteria(Column.getColumn("Call_History", "RECEIVERID"), userId, QueryConstants.EQUAL);
			Criteria callerCrit = new Criteria(Column.getColumn("Call_History", "CALLERID"), userId, QueryConstants.EQUAL);
			if (query.getCriteria() != null) {
				// The caller-or-receiver condition is ANDed onto the existing criteria, so the
				// parent's scoping is kept.
				query.setCriteria(query.getCriteria().and(receiverCrit.or(callerCrit)));
			} else {
				query.setCriteria(receiverCrit.or(callerCrit));
			}
		}
	}

}

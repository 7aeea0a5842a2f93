/*
 * Turns the approve, reject and resetratings operations on one solution into ordinary updates, and
 * keeps solutions within the current helpdesk. An operation rewrites the request's input to a
 * status change, or to nothing, and passes it to update, so the usual update path and its
 * listeners run. List queries use the helpdesk criteria, and a new solution's row is stamped with
 * the thread's helpdesk.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Handler of the solutions of the current portal: PUT /solutions/<id>/<op> with op approve, reject or resetratings runs as an
 * update of the solution (so its listeners see the operation): approve and reject set the status
 * to Approved or Rejected; resetratings changes no field (the listener removes the ratings).
 */
public class SolutionHandler extends DefaultEntityHandler {

	public SolutionHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		String op = request.convenienceOperationName;
		// String.matches needs the whole name to match, so approved or Approve fall through to the
		// default handling.
		if (op == null || request.operation != EntityOperation.UPDATE || !op.matches("approve|reject|resetratings")) {
			return super.handleOperation(request);
		}
		if (request.authInfo.oldBean == null) {
			throw new SDPAPIException(4007, "id");
		}
		// The caller's input for the entity is replaced: reject becomes {"status":"Rejected"} and
		// resetratings an empty object, so no field the caller sent is written.
		JSONObject change = "resetratings".equals(op) ? new JSONObject() : new JSONObject().put("status", "approve".equals(op) ? "Approved" : "Rejected");
		request.inputData.getInputJSON().put(entity.getName(), change);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(update(request));
		return new APIResult(er);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		if (apiRequest.operation == EntityOperation.ADD) {
			dobj.getRow(entity.getTableName()).set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		}
		return dobj;
	}
}

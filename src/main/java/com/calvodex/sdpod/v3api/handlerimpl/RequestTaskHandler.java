/*
 * Lets a PUT of _assign on one task run as a plain update, with the result wrapped in a response
 * named after the entity. Every other call goes to the default handling, including an _assign
 * without a task id or one not sent as an update.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;

/** The tasks of a request (/requests/<id>/tasks): a PUT of .../tasks/_assign on a task sets the owner given in the input. */
public class RequestTaskHandler extends DefaultEntityHandler {

	public RequestTaskHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		if (!"_assign".equals(request.convenienceOperationName) || request.operation != EntityOperation.UPDATE || request.entityId == null) {
			return super.handleOperation(request);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(update(request));
		return new APIResult(er);
	}
}

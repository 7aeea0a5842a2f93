/*
 * Points share calls that name no record at the request's single share record, then hands them to
 * the default handling. A non-add call with navigation info but no id gets the id of the share row
 * whose parent reference column equals the parent id. When there is no such row, an update becomes
 * an add, so one PUT both creates and changes the record.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The sharing of a request (/requests/<id>/share, one record per request): a GET or PUT without id
 * acts on the request's record, and a PUT adds it when the request has none yet.
 */
public class RequestShareHandler extends DefaultEntityHandler {

	public RequestShareHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		if (request.entityId == null && request.navigationInfo != null && request.operation != EntityOperation.ADD) {
			Object id = DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getParentRefField().getColumnName()),
					request.navigationInfo.getParentId(), QueryConstants.EQUAL)).getFirstValue(entity.getTableName(), entity.getIdColumn());
			// The id column is read as a Number, so any integer width converts to long; when no
			// row is found, entityId stays null.
			request.entityId = id == null ? null : ((Number) id).longValue();
			if (id == null && request.operation == EntityOperation.UPDATE) {
				request.operation = EntityOperation.ADD;
			}
		}
		super.handleAPICall(request);
	}
}

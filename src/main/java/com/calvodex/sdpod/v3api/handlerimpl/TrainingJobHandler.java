/*
 * Schedules a training job after a plain add or update of it has been handled, passing the
 * request's id and current bean to AIConfigUtil.addTrainingJob.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;

/**
 * Handler of Zia training jobs: an added or updated job is scheduled with the job as it is stored and
 * the schedule given with it ({type: "Once", date: "dd-MM-yyyy", hour, minutes} or {type: "Periodic", days}).
 */
public class TrainingJobHandler extends DefaultEntityHandler {

	public TrainingJobHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		// The default handling runs first, so a write that throws is never scheduled; convenience
		// operations and other calls are never scheduled either.
		APIResult result = super.handleOperation(request);
		if (request.convenienceOperationName == null && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE)) {
			AIConfigUtil.addTrainingJob(request.entityId, request.inputData.getCurrentBeanObject());
		}
		return result;
	}
}

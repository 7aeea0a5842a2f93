/*
 * Writes a support group's technician links together with the group. When the input holds a
 * technicians array, convertToDO turns it into the full wanted set. On update the stored
 * Queue_Technician rows are compared with that set, and the DataObject gains deletions for dropped
 * technicians and new rows for added ones. Deleting groups also deletes their links.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of support groups (QueueDefinition): "technicians" in the input ([{"id"}] or ids) is the
 * group's whole list of technicians (Queue_Technician), written with the group.
 */
public class SupportGroupHandler extends AdminEntityHandler {

	public SupportGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest request) throws Exception {
		DataObject dobj = super.convertToDO(request);
		// A missing entity object or technicians key leaves the links untouched. An empty array
		// makes the wanted set empty, so an update removes every stored link.
		JSONArray given = request.inputData.getInputJSON().optJSONObject(entity.getName(), new JSONObject()).optJSONArray("technicians");
		if (given == null) {
			return dobj;
		}
		Set<Long> wanted = new LinkedHashSet<>();
		for (Object tech : given) {
			// Entries may be objects or plain ids: [{"id":5},"7",5] gives {5,7}, because the set
			// drops the repeat.
			wanted.add(tech instanceof JSONObject ? ((JSONObject) tech).getLong("id") : Long.valueOf(tech.toString()));
		}
		if (request.operation == EntityOperation.UPDATE) {
			Iterator<Row> stored = DataAccess.get("Queue_Technician", ofGroups(new Long[] { request.entityId })).getRows("Queue_Technician");
			while (stored.hasNext()) {
				Row row = stored.next();
				if (!wanted.remove(row.getLong("TECHNICIANID"))) {
					// The fetched row is first added and then deleted, so the DataObject records
					// its removal.
					dobj.addRow(row);
					dobj.deleteRow(row);
				}
			}
		}
		for (Long tech : wanted) {
			Row row = new Row("Queue_Technician");
			row.set("QUEUEID", dobj.getRow(entity.getTableName()).get("QUEUEID"));
			row.set("TECHNICIANID", tech);
			dobj.addRow(row);
		}
		return dobj;
	}

	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws Exception {
		super.markAsDeleted(entity, ids, reqList);
		DataAccess.delete(ofGroups(ids));
	}

	private static Criteria ofGroups(Long[] ids) {
		return new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), ids, QueryConstants.IN);
	}
}

/*
 * Adds a technicians array to each rendered support group after the default transform. The array
 * holds the TECHNICIANID of every Queue_Technician row for the group, each rendered as a partial
 * user reference.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

/** Renders support groups with "technicians": the group's technicians (Queue_Technician) as user references. */
public class SupportGroupTransformer extends DefaultEntityTransformer {

	public SupportGroupTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// Technicians are loaded when there is no list info, no required-field list, or a list
		// that asks for them, so listings that omit the field skip the query.
		if (listInfo == null || listInfo.getRequiredFields() == null || listInfo.getRequiredFields().contains("technicians")) {
			JSONArray techs = new JSONArray();
			Iterator<?> ids = DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), entityJSON.getId(), QueryConstants.EQUAL))
					.get("Queue_Technician", "TECHNICIANID");
			while (ids.hasNext()) {
				// A group with no links gets an empty array.
				techs.put(getRefEntityPartialData(Entity.getByName("user"), ((Number) ids.next()).longValue()));
			}
			entityJSON.put("technicians", techs);
		}
	}
}

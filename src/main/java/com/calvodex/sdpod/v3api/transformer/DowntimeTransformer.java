/*
 * Adds derived data to downtime records. For report requests that name required fields, each
 * collection field is filled from a per-request map of field to record id to referenced ids. The
 * referenced entities' partial data is used, or an empty array when this record has no entry. For
 * every request, "downtime_hrs" is then set when both actual start and end times are present.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class DowntimeTransformer extends DefaultEntityTransformer {

	public DowntimeTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
			
		if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().requestPolicy.fromReport && listInfo != null && listInfo.getRequiredFields()!= null && !listInfo.getRequiredFields().isEmpty()) {
			// The map is read from the request's transient values under this key; when it is
			// absent, the collection step is skipped.
			Map<Field, Map<Long, ArrayList<Long>>> value =(Map)APIContext.getAPIRequest().getTransientValue("COLLECTION_FIELD_VALUES_FOR_REPORT");
			if(value != null){
				
				for( Map.Entry<Field, Map<Long, ArrayList<Long>>> entry: value.entrySet()){
					Field field = entry.getKey();
					Map<Long, ArrayList<Long>> idVsReferId = entry.getValue();
					// A record missing from a field's map, or a null map, gets an empty array, so
					// each field in the map is set on the record. If lookup of partial data
					// returns null, the field is left unset.
					if(idVsReferId != null && idVsReferId.containsKey(entityJSON.getId())){
						ArrayList<Long> refIds  = idVsReferId.get(entityJSON.getId());
						JSONArray array = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(),refIds.toArray(new Long[refIds.size()]));
						if(array != null){
							entityJSON.put(field, array);
						}
					}else{
						entityJSON.put(field, new JSONArray());
					}
				}
			}
			
			
			
			
		}
		Long start_time = entityJSON.getDateTimeValue("actual_start_time");
		Long end_time = entityJSON.getDateTimeValue("actual_end_time");
		if(null != start_time && null != end_time){
			// The end minus the start, in milliseconds.
			long time = end_time-start_time;
			String displayString=getDisplayTime(time);
			entityJSON.put("downtime_hrs", displayString);
			
		}

	}

	/**
	 * Truncates to whole seconds and minutes, then moves each full 60 minutes into hours; leftover
	 * seconds are dropped. For example, 5,430,000 ms gives 5430 s, which gives 90 min and returns
	 * "1hrs 30min".
	 */
	private String getDisplayTime(long time){
		
		long millifactor = 1000;
		long minfactor = 60;
		
		long sec = time / millifactor;
		long min = sec / minfactor;
		long hrTime = 0l;
		while (min >= 60) {
			hrTime += 1;
			min -= 60;
		}
		
		return hrTime + "hrs " + min + "min";
		
	}
	
	
}

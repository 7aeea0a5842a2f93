/*
 * Adds derived values to telephony history records after the base rendering: a duration worked out
 * from the start and finish times, and the portal id of the linked entity.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.util.Map;

import org.json.JSONObject;

public class TelephonyHistoryTransformer extends EntityTransformer {
    private ZRLogger logger;

    public TelephonyHistoryTransformer(Entity entity) {
        super(entity);
    }
    
    /**
     * Splits a millisecond count into whole hours, minutes and seconds, with hours not capped at
     * 24. For 3,725,000 ms, 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
     */
    public JSONObject getTimeDiff(Object value){
        long ms = (long)value;
        long secs = ms/1000;
        long mins = (secs % 3600)/60;
        long hrs = secs/3600;
        JSONObject obj = new JSONObject();
        obj.put("hours",hrs);
        obj.put("minutes",mins);
        obj.put("seconds",secs%60);
        return obj;
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        JSONObject end = entityJSON.optJSONObject("finish_time");
        JSONObject begin = entityJSON.optJSONObject("start_time");
        if(end!=null && begin!=null){
            JSONObject obj = getTimeDiff(end.optLong("value") - begin.optLong("value"));
            // A zero difference gives all zeros, so no duration key is added.
            if(obj.getLong("hours") != 0 || obj.getLong("minutes") != 0 || obj.getLong("seconds") != 0){
                entityJSON.put("duration", obj);
            }
        }
        Long entity_id = entityJSON.optLong("entity_id");
        // optLong returns 0 when entity_id is missing, so the portal id is looked up only for a
        // real id.
        if( entity_id != 0){
            Long portal_id = MDHSettings.getInstance().getHelpdeskId(entity_id);
            entityJSON.put("entity_portal_id", portal_id);
        }
    }
}

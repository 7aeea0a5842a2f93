/*
 * Keeps service categories' sort order and delete rules in step with entity events. After an ADD,
 * when reordering is enabled, the new category's id gets a ServiceDefinitionSort row placed one
 * past the current maximum index. Before a DELETE, the category is refused if any request template
 * that is not deleted and is active still names it as parent service. Otherwise it is moved to the
 * last sort index when reordering is enabled.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ServiceCategoryBean;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

public class ServiceCategoryListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        if (EventType.ADD == type) {
            ServiceCategoryBean scBean = (ServiceCategoryBean) event.new_beanobj;
            Long serviceID = scBean.getId();
            // A sort row is written only while reordering is on, so a category added with it off
            // gets no ServiceDefinitionSort row here.
            if(ServiceCatalogUtil.getInstance().isReorderEnabled()){
                DataObject sortDO = ResourcesUtil.getInstance().constructDataObject();
                Row sortIndexRow = new Row("ServiceDefinitionSort");
                sortIndexRow.set("SERVICEID", serviceID);
                Long maxSortIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("ServiceDefinitionSort");
                // Appends at the end: if the highest existing index is 7, the new category gets 8.
                sortIndexRow.set("SORTINDEX", maxSortIndex + 1L);
                sortDO.addRow(sortIndexRow);
                ResourcesUtil.getInstance().add(sortDO);
            }
        }
    }

    public void beforeDBEvent(EntityEvent event) throws Exception{
        EventType type = event.getType();
        if(type == EventType.DELETE){
            ServiceCategoryBean scBean = (ServiceCategoryBean) event.old_ro_beanobj;
            Long serviceID = scBean.getId();
            DataObject templateDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
            // Matches templates under this category that are not soft-deleted and have status
            // ACTIVE, so deleted or inactive templates do not block removal.
            Criteria ct = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID,QueryConstants.EQUAL);
            ct = ct.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false) ,QueryConstants.EQUAL));
            ct = ct.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE",QueryConstants.EQUAL));
            if(!templateDO.getDataObject("RequestTemplate_List", ct).isEmpty()){
                // Throwing in the before-write step stops the delete and reports the restriction
                // code.
                throw new SDPAPIException(APICodes.CodeEnum.SERVICE_CATEGORY_DELETE_RESTRICTED.getCode());
            }
            if(ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                // Reached only when no active template blocked the delete.
                ServiceCatalogUtil.getInstance().moveServiceToLastIndex(serviceID);
            }

        }
    }
}

/*
 * Builds the paged list query for the changes linked to one asset. It resolves the asset id from
 * the request, saved view state or a request attribute. The asset's closest template type then
 * decides whether changes are matched through direct asset links or through the services the
 * resource belongs to. The TYPE, viewlink and ciid values are written back into the view state, so
 * later requests that omit them reuse the earlier choice.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangesForAsset extends SDTableRetrieverAction
{
		private static Logger logger = Logger.getLogger(ChangesForAsset.class.getName());
		/**
		 * The built query is filtered by one resource id and, when TYPE is PENDING, by workflow
		 * status. It is capped at 100 rows.
		 */
		@Override
		public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
		{
			
			// A missing or empty ASSETID gives a null assetId, and the ciid below stands in for it.
			// A non-numeric value makes new Long throw NumberFormatException before any query is built.
			String assetIdStr=(viewCtx.getRequest().getParameter("ASSETID"));                         
			Long assetId = (assetIdStr == null || "".equals(assetIdStr))? null : new Long(assetIdStr);
			DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
			Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig","CVNAME");
			String ciid = viewCtx.getRequest().getParameter("ciid");
			// ciid is looked up in order: request parameter, then saved view state, then request
			// attribute. The first non-null value wins.
			if(ciid == null)
			{
				ciid = (String)viewCtx.getStateParameter("ciid");
			}
			if(ciid == null)
				{
				
			  ciid = (String)viewCtx.getRequest().getAttribute("ciid");
			  

				}
			if(assetId == null && ciid != null)
			{
				assetId = new Long(ciid);
			}
			// Only the explicit ASSETID parameter is saved as ciid. A request that carries only
			// ciid leaves the stored value unchanged.
			if(assetIdStr != null)
			{
				viewCtx.setStateParameter("ciid", assetIdStr);
			}
			
			String type=viewCtx.getRequest().getParameter("TYPE");
			if(type == null)
			{
				type = (String)viewCtx.getStateParameter("TYPE");
			}
			// With no TYPE in the request or state, the view defaults to PENDING and saves that
			// choice. So the filter below always has a non-null type.
			if(type == null)
			{
				type = "PENDING";
			}
			if(type != null)
			{
				viewCtx.setStateParameter("TYPE",type);
			}
			
			String viewlink = viewCtx.getRequest().getParameter("viewlink");
			if(viewlink == null)
			{
				viewlink = (String)viewCtx.getStateParameter("viewlink");
			}
			if(viewlink != null)
			{
				viewCtx.setStateParameter("viewlink",viewlink);
			}
			
            Long productTypeId = AssetDOUtil.getInstance().getEntityID(assetId);
            ProductTypeEntityUtil.getInstance().getDisplayName(productTypeId);
            // The display name of the closest template above the asset's product type picks the
            // join path below. For example, an asset whose closest template is the "IT Service"
            // type goes down the service branch.
            Long parentProductTypeId = AssetModuleEntityUtil.getInstance().getIDOfClosestTemplate(productTypeId, null);
            String parentProductTypeName = ProductTypeEntityUtil.getInstance().getDisplayName(parentProductTypeId);
            
            SelectQuery sql = getSelectQuery(customViewId, viewCtx);
            // This is a left join, so changes with no matching initiator row still appear. Their
            // SDUser columns are null.
            sql.addJoin(new Join("ChangeDetails","SDUser",new String[]{"INITIATORID"},new String[]{"USERID"},"ChangeDetails","SDUser",Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sql.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER","ISVIPUSER"));
            Criteria crit = null;
            logger.log(Level.FINE,"fetchandcacheselectquery():: various parameters assetId "+assetIdStr+" type "+type+" parentProductTypeName "+parentProductTypeName+" view link "+viewlink); 
            // Plain assets are matched through ChangeToAsset, service assets through ChangeToService
            if(!parentProductTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("IT Service")) &&
            		!parentProductTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("Business Service")) &&
            		!parentProductTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("Services")))
            {
            sql.addSelectColumn(new Column("ChangeToAsset", "ASSETID"));
            sql.addSelectColumn(new Column("ChangeToAsset", "CHANGEID", "Asset_PID"));
            String[] pks = new String[]{"CHANGEID"};
            // The inner join keeps only changes that have at least one ChangeToAsset row. The
            // criteria then narrows them to the one asset.
            sql.addJoin(new Join("ChangeDetails","ChangeToAsset", pks ,pks, Join.INNER_JOIN));
            sql.addJoin(new Join("ChangeToAsset","Resources",new String[]{"ASSETID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            crit= new Criteria(Column.getColumn("Resources", "RESOURCEID"),assetId , QueryConstants.EQUAL);
            }
            else
            {
            	// This chain reaches Resources through the change's services. The joins are left
            	// joins, but the RESOURCEID equality criteria still drops any change whose service
            	// chain does not reach this resource.
            	sql.addJoin(new Join("ChangeDetails","ChangeToService",new String[]{"CHANGEID"},new String[]{"CHANGEID"},Join.LEFT_JOIN));
            	sql.addJoin(new Join("ChangeToService","ServiceDefinition",new String[]{"SERVICEID"},new String[]{"SERVICEID"},Join.LEFT_JOIN));
            	sql.addJoin(new Join("ServiceDefinition","ResourceService",new String[]{"SERVICEID"},new String[]{"SERVICEID"},Join.LEFT_JOIN));
            	sql.addJoin(new Join("ResourceService","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            	sql.addSelectColumn(new Column("ChangeDetails", "CHANGEID"));
            	sql.addSelectColumn(new Column("ChangeToService", "CHANGEID", "Asset_PID"));
            	sql.addSelectColumn(new Column("ServiceDefinition", "SERVICEID"));
            	sql.addSelectColumn(new Column("Resources", "RESOURCEID"));
            	crit= new Criteria(Column.getColumn("Resources", "RESOURCEID"),assetId , QueryConstants.EQUAL);
            }
			
			// These are the status ids for Completed and Canceled in the Close stage. A PENDING
			// list excludes both, and any other TYPE value leaves all statuses in the result.
			Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
			Long canceledID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
			if(type.equals("PENDING"))
			{
				crit=crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),compID,QueryConstants.NOT_EQUAL));
				crit=crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),canceledID,QueryConstants.NOT_EQUAL));	
			}
			sql.setCriteria(crit);
			// Only rows 0 to 100 of the result are fetched for this view.
			sql.setRange(new Range(0,100));
			logger.log(Level.FINE,"fetchandcacheselectquery() SQL returned is : {0}",new Object[]{sql});
	        return sql;
	         
		}

		/**
		 * The view title is the product name, whatever asset or TYPE is shown.
		 */
		public String getTitle(ViewContext vc)
		   {
		        return SDDataManager.getInstance().getProductName();
		   }
}

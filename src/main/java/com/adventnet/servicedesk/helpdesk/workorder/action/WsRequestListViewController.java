/*
 * Builds the query for the list of requests tied to one asset or service. fetchAndCacheSelectQuery
 * resolves ciid, viewlink, wsId and TYPE from the request parameter, then view state, then request
 * attribute, and writes each found value back to state. It looks up the asset's product type to
 * choose between a service criterion and an asset criterion. TYPE then selects a pending, active
 * or archive query, and the result is capped at 100 rows.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;

public class WsRequestListViewController extends SDTableRetrieverAction {
	private static java.util.logging.Logger logger = java.util.logging.Logger
			.getLogger(WsRequestListViewController.class.getName());

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
			throws Exception {
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);

		logger
				.log(Level.FINE,
						"fetchAndCacheSelectQuery of WsRequestListViewController called");
		SelectQuery sqImpl = null;
		String ciid = viewCtx.getRequest().getParameter("ciid");
		if (ciid == null) {
			ciid = (String) viewCtx.getStateParameter("ciid");
		}
		if (ciid == null) {
			ciid = (String) viewCtx.getRequest().getAttribute("ciid");
		}
		if (ciid != null) {
			viewCtx.setStateParameter("ciid", ciid);
		}
		String viewlink = viewCtx.getRequest().getParameter("viewlink");
		if (viewlink == null) {
			viewlink = (String) viewCtx.getStateParameter("viewlink");
		}
		if (viewlink != null) {
			viewCtx.setStateParameter("viewlink", viewlink);
		}

		String wsId = null;

		String wsIdStr = viewCtx.getRequest().getParameter("wsId");

		if (wsIdStr == null) {
			wsIdStr = (String) viewCtx.getStateParameter("wsId");
		}
		if (wsIdStr == null) {
			// wsId is also looked up under the attribute names "wsIdStr" and then "wsId".
			wsIdStr = (String) viewCtx.getRequest().getAttribute("wsIdStr");
		}
		if (wsIdStr == null) {
			wsIdStr = (String) viewCtx.getRequest().getAttribute("wsId");
		}
		if (wsIdStr != null) {
			wsId = wsIdStr;
			viewCtx.setStateParameter("wsId", wsIdStr);
		}

		// A missing or empty wsId gives a null assetId; non-numeric text makes the Long
		// constructor throw NumberFormatException.
		Long assetId = (wsId != null && !"".equals(wsId)) ? new Long(wsId)
				: null;
		String assetName = AssetDOUtil.getInstance().getResourceName(assetId);
		Long productTypeId = AssetDOUtil.getInstance().getEntityID(assetId);
		String productTypeName = ProductTypeEntityUtil.getInstance()
				.getDisplayName(productTypeId);

		String type = viewCtx.getRequest().getParameter("TYPE");
		if (type == null) {
			type = (String) viewCtx.getStateParameter("TYPE");
		}
		if (type == null) {
			// With this default in place, TYPE is never null below, so it is always stored in
			// state.
			type = "PEN_REQ";
		}
		if (type != null) {
			viewCtx.setStateParameter("TYPE", type);
		}
		Criteria crt = null;
		// Service product types filter on WorkOrder.SERVICEID and all others on
		// WorkOrderToAsset.ASSETID, both equal to assetId.
		Boolean isService = productTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("IT Service"))
		                     || productTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("Business Service"))
		                     || productTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("Services"));
		if (isService) {
			crt = new Criteria(Column.getColumn("WorkOrder", "SERVICEID"),
					assetId, QueryConstants.EQUAL);
		} else {
			crt = new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"),
					assetId, QueryConstants.EQUAL);
		}

		// PEN_REQ selects pending requests, REC_REQ active ones, and any other value the archive.
		if (type.equals("PEN_REQ")) {
			sqImpl = getPendingRequestSQ(crt, isService);
		} 
		else if (type.equals("REC_REQ")) {
			sqImpl = getActiveRequestSQ(crt, isService);
		} else {
            // The archive check covers only two of the three service types. An asset of the
            // "Services" type is filtered by SERVICEID above, but here it gets the asset archive
            // query keyed by the wsId text, while IT and business services are looked up by asset
            // name.
            if(!productTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("IT Service"))
                    && !productTypeName.equals(ProductTypeEntityUtil.getInstance().getDisplayNameFromInternalName("Business Service"))){
                     sqImpl = getArchiveRequestSQ(wsId);
                } else{
            	    sqImpl = getArchiveRequestAssocService(assetName);
             }
		}

		// Only the first 100 rows are fetched. The SQL text is generated just for the debug log.
		sqImpl.setRange(new Range(0, 100));
		String q = RelationalAPI.getInstance().getSelectSQL(sqImpl);
		logger.log(Level.FINE, "QUERY >>> {0}", q);

		return sqImpl;

	}

	private SelectQuery getActiveRequestSQ(Criteria crt, Boolean isService)
			throws Exception {

		// The caller's criterion is ANDed with the criteria from getRequestsForAsset, not used in
		// their place.
		SelectQuery sqImpl = HdSelectQueryUtil.getInstance().getRequestsForAsset(crt, isService);
		Criteria newCrt = sqImpl.getCriteria();
		// Active and pending both add this same ISPARENT criterion, a LIKE match, on top
		// of the criteria from getRequestsForAsset.
		Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder",
				"ISPARENT"), Boolean.TRUE.toString(),
				QueryConstants.LIKE);
		newCrt = newCrt.and(trashCriteria);
		sqImpl.setCriteria(newCrt);
		return sqImpl;
	}

	private SelectQuery getPendingRequestSQ(Criteria crt, Boolean isService)
			throws Exception {

		SelectQuery sqImpl = HdSelectQueryUtil.getInstance().getRequestsForAsset(crt, isService);
		// Pending adds StatusDefinition.ISPENDING = true before the same ISPARENT match used for
		// active requests, so it returns a subset of that filter.
		Criteria newCrt = new Criteria(Column.getColumn("StatusDefinition",
				"ISPENDING"), Boolean.valueOf(true), QueryConstants.EQUAL);
		Criteria oldCrt = sqImpl.getCriteria();
		newCrt = oldCrt.and(newCrt);
		Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder",
				"ISPARENT"), Boolean.TRUE.toString(), QueryConstants.LIKE);
		newCrt = newCrt.and(trashCriteria);
		sqImpl.setCriteria(newCrt);
		return sqImpl;
	}

	public String getTitle(ViewContext vc) {
		// The view title is the product name whatever the asset or TYPE.
		return SDDataManager.getInstance().getProductName();
	}

	/**
	 * Archive queries take text: the asset ID string here, and the asset name in the method below.
	 */
	private SelectQuery getArchiveRequestSQ(String assetId) throws Exception {
		return SDArchiveQueryUtil.getInstance().getWsCIArcRequestSQ(assetId);
	}
        private SelectQuery getArchiveRequestAssocService(String service) throws Exception {
		return SDArchiveQueryUtil.getInstance().getServiceArcRequestSQ(service);
	}

}

/*
 * Builds the query behind an asset configuration item list view and filters it by search state.
 * fetchAndCacheSelectQuery picks a base query from the "category" value (user, department or type
 * assets), narrows it by site and, under an MSP license, by account, then adds the owner,
 * department, product and site joins and display columns, and finally calls setCriteria.
 * setCriteria matches each SEARCH_COLUMN name against the select column aliases, so it depends on
 * the aliases added earlier. Category, user, type and site IDs are kept as view state parameters,
 * so later requests without request attributes reuse them.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Types;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssociateCIListViewController extends SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(AssociateCIListViewController.class.getName());

    /**
     * Turns the comma-separated SEARCH_COLUMN and SEARCH_VALUE state parameters into criteria
     * ANDed onto the query's existing criteria, pairing names and values by position. For example,
     * columns "AssetName,Site" with values "pc,12" add a LIKE "*pc*" filter on the AssetName
     * column and, if the Site column is not text, an equality on "12". Both parameters are written
     * back to the view state afterwards, the values in their escaped form.
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) 
    {
        String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        String searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
    	try{
    		if (searchValues != null) {
    			// If escaping throws, the failure is only logged and the unescaped value is used.
    			searchValues = ReportUtil.getInstance().escapeSpecialCharacters(searchValues);
            }
    	}catch(Exception ex){
    		logger.log (Level.INFO, "Exception in setting criteria while searching:::"+ ex);	
    	}
        Criteria criteria = query.getCriteria();
        if (searchColumns != null) {
            String[] columnNames = searchColumns.split(",");
            String[] columnValues = searchValues.split(",");
            int colSize = columnNames.length, valSize = columnValues.length;
            for (int count = 0; count < colSize; count++) {
                List selectColumns = query.getSelectColumns();
                int size = selectColumns.size();
                for (int i = 0; i < size; i++) {
                    Column column = (Column) selectColumns.get(i);
                    // A column that carries a function is rebuilt as a plain column with the same
                    // table alias, name, alias and type, so the filter is built on a column
                    // without that function.
                    int function = column.getFunction();
					if (function > 0) {
						int type = column.getType();
						column = new Column(column.getTableAlias(),
								column.getColumnName(), column.getColumnAlias());
						column.setType(type);
					}
                    String columnAlias = column.getColumnAlias();
					String columnName = column.getColumnName();
					// Columns without an alias are matched by their column name.
					if (columnAlias == null) {
						columnAlias = columnName;
					}
					int compare = QueryConstants.EQUAL;
                    int type = column.getType();
                    // When there are fewer values than column names, the extra names get an empty
                    // value.
                    String value = count < valSize ? columnValues[count] : "";
                    // Text columns get a "*value*" pattern with LIKE. Other types compare
                    // the value as given with EQUAL.
                    if (type == Types.VARCHAR) {
                    	compare = QueryConstants.LIKE;
                        value = "*" + value + "*";
                    }
                    if (columnAlias.equals(columnNames[count])) {
                    	
                    	if (value != null) {
                        	// The value-count check repeats the empty-value rule; "&#44;" stands
                        	// for a comma inside a value, since plain commas separate the values,
                        	// and is turned back into a comma here.
                        	if (colSize != valSize && count > valSize - 1) {
                        		value = "";
                            } else if (value.indexOf("&#44;") > -1) {
                            	value = value.replaceAll("&#44;", ",");
                            }
                        }
                        Criteria crit = new Criteria(column, value, compare, false);
                        // A value given as the text "null" becomes an IS NULL test instead of a
                        // pattern match.
                        if(count < valSize && (columnValues[count] == null || columnValues[count].equals("null"))) 
                        {
                        	crit = new Criteria(column, null, QueryConstants.EQUAL, false);
                        }
                        // For the SITEID column, "-1" asks for CIs without a site, while "0" or
                        // "null" adds no filter for this column. Because text values were wrapped
                        // in asterisks above, these checks only match when SITEID is not a VARCHAR
                        // column.
                        if(columnAlias.equals("SITEID")) 
                        {
                        	if(value.equals("-1")) {
                        		crit = new Criteria(column, null, QueryConstants.EQUAL);
                        	}
                        	else if (value.equals("0") || value.equals("null") ) {
                        		continue;
                        	}
                        }
                        if (criteria != null) {
                            criteria = criteria.and(crit);
                        } else {
                            criteria = crit;
                        }
                        // Only the first select column whose alias matches gets the filter; later
                        // columns with the same alias are not checked.
                        break;
                    }
                }
                // Saved after each name so the query always holds the criteria built so far.
                query.setCriteria(criteria);
            }
            viewCtx.updateStateParameter("SEARCH_COLUMN", searchColumns);
            viewCtx.updateStateParameter("SEARCH_VALUE", searchValues);
        }
    }
    
	/**
	 * Builds the list query in stages: a base query chosen by category, site and account limits
	 * for users that pass the access check, fixed joins and display columns, and last the search
	 * filter. Returns null when the category is missing or not one of "userasset", "deptasset" or
	 * "typewiseasset".
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery (ViewContext viewCtx) throws Exception
	{
    	logger.log (Level.FINE, "inside fetchAndCacheSelectQuery");
    	HttpServletRequest request = viewCtx.getRequest();
    	String category = (String) request.getAttribute("category");
    	Long ciTypeId = null;
    	String ciType = null;
        String user = null;
        Long userID = null;
        SelectQuery sql = null;
        Long siteId=null;
        try{
        	// The request attribute wins over the saved state; whichever is found is stored back
        	// so paging or searching keeps the category.
        	if( category == null) {
        		category = (String) viewCtx.getStateParameter("category");
        	}
        	if (category != null) {
        		viewCtx.setStateParameter("category", category);
        	}
        	if("userasset".equals(category)  || "deptasset".equals(category))
            {
                userID = (Long) request.getAttribute("userID");
                user = (String) viewCtx.getStateParameter("userID");
                // The request attribute is a Long, the state value a string; getUserID parses the
                // string only when no Long was given.
                userID = getUserID(userID, user);
                logger.log (Level.FINE, "UserID : "+ userID + " userName : "+ServiceDeskUtil.getInstance().getUserName(userID));
                if ( userID != null && userID > 0 )
                {
                    viewCtx.setStateParameter("userID", userID.toString());
                    if("userasset".equals(category))
                    {
                    	sql = getUserAssetCIsSQL(userID);
                    }
                    else if("deptasset".equals(category))
                    {
                    	// The department is looked up from the requester, so the department list
                    	// shows the assets owned by the user's department.
                    	Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
                    	sql = getDepartmentAssetCIsSQL( deptID );
                    }
                }
                else
                {
                    // A missing, zero or negative user ID falls back to the unfiltered all-assets
                    // query.
                    logger.log(Level.SEVERE,"NO USERID PROVIDED "+userID+ " Downgrading to AllAsset");
                    sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
                }
            }
        	else if("typewiseasset".equals(category))
        	{
        		ciTypeId = (Long) request.getAttribute("ciTypeID");
        		if (ciTypeId == null)
        		{
        			ciType = (String) viewCtx.getStateParameter("ciTypeID");
        			if (ciType != null)
        			{
        				try
        				{
        					// An unparsable type ID is ignored and leads to the all-assets query
        					// below.
        					ciTypeId = Long.parseLong(ciType);
        					
        				}
        				catch (NumberFormatException e)
        				{
        					
        				}
        			}
        		}
        		// Zero is treated like a missing type and shows assets of every type.
        		if (ciTypeId == null || ciTypeId == 0)
        		{
        			sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
        		}
        		else 
        		{
        			sql = getAllAssetCIsByTypeSQL(ciTypeId);
        			viewCtx.setStateParameter("ciTypeID", ciTypeId.toString());
        		}
        	}else {
        		logger.log(Level.SEVERE, "category parameter [{0}] null or invalid", category);
        	}
            if(sql != null) {
            	// Same order as for category: request attribute first, then the saved state
            	// string, which is trimmed and parsed; a bad value leaves the site unset.
            	siteId = (Long) request.getAttribute("siteID");
                String stateSiteId = (String) viewCtx.getStateParameter("siteID");
                if ( siteId == null && stateSiteId != null)
                {
                	try{
                		siteId = new Long(stateSiteId.trim());
                	}catch(NumberFormatException ex) {
                		}
                }
                if(siteId != null)
                viewCtx.setStateParameter("siteID", siteId.toString());
                Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
                String user_type = ServiceDeskUtil.getInstance().getUserType(loggedUser);
                logger.log (Level.FINE, "logged in User ID " + loggedUser + " UserName " + ServiceDeskUtil.getInstance().getUserName(loggedUser) + " UserType " + user_type );
                boolean isAccManager = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", loggedUser);
                // For MSP or SCP installs, the type view of a requester who is not an account
                // manager is pinned to the requester's own site unless the View_All_Sites setting
                // is on.
                if(ServiceDeskUtil.isMSPOrSCP() && "typewiseasset".equals(category)){
	                if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites")){
	                	if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
	                		siteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUser);
	                	}
	                }
                }
                // Site and account limits are added only when this check passes; otherwise the
                // query keeps only its category criteria.
                if (HdServiceDeskUtil.getInstance().isRestrictedAccess() || HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")|| ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(loggedUser))
                {
                    Vector userSites = null;
                    if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                    	Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
                    	if("Requester".equalsIgnoreCase(user_type)){
                    		accountId = MSPFactory.getAccountUtil().getRequesterAccount(loggedUser);
                    	}
                    	userSites = new Vector(MSPFactory.getAccountUtil().getSitesForAccount(accountId, loggedUser).keySet());
                    }
                    Criteria siteCriteria = null;
                    // A null site ID means all sites and is stored as -2 for the checks that
                    // follow; 0 means CIs with no site.
                    if(siteId == null) {
                    	siteId = -2l; // All
                    }
                    // For all sites the limit comes from the site restriction criteria on
                    // CI.SITEID. Under an MSP license, an inner join to AccountSiteMapping lets
                    // the criteria also admit sites of the MSP organization account when the
                    // request names a user outside the type view.
                    if(   siteId == -2l  ) {
                    	siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("CI", "SITEID");
                    	if (ServiceDeskUtil.getInstance().isMSPLicense())
                    	{
                    		Join mspAssetJoin = new Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
                         	sql.addJoin(mspAssetJoin);
                         	if(!"typewiseasset".equals(category)){
                         		if(request.getParameter("userID") != null){
                         			siteCriteria=siteCriteria.or(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL));
                         		}
                         	}
                    	}
                    	 // A requester who is not an account manager and whose request names a
                    	 // user gets the same join and the same MSP organization clause.
                    	 if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    		if( request.getParameter("userID") != null && user_type.equals("Requester") && !isAccManager) {
                             	Join mspAssetJoin = new Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
                             	sql.addJoin(mspAssetJoin);
                             	if(!"typewiseasset".equals(category)){
                                	siteCriteria=siteCriteria.or(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL));
                             	}
                             }
                    	 }
                    }                 
                    // A real site ID is merged as an equality on CI.SITEID and 0 as an IS NULL
                    // test; for example site 12 gives CI.SITEID = 12, while -2 adds nothing here.
                    if(!siteId.equals(new Long(-2l)) && !siteId.equals(new Long(0l)) ) {
                    	siteCriteria = SDPAPIUtil.mergeCriteria(siteCriteria, new Criteria(Column.getColumn("CI", "SITEID"), siteId, QueryConstants.EQUAL));
                    }
                    else if(siteId.equals(new Long(0l)) ) {
                    	siteCriteria = SDPAPIUtil.mergeCriteria(siteCriteria, new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL));
                    }
                    logger.log(Level.FINE, "siteCriteria "+siteCriteria);//No I18N
                    Criteria cr = sql.getCriteria();
                    logger.log(Level.FINE, "existing criteria "+cr);//No I18N
                    // If no site criterion exists yet, the same site tests are built on
                    // Resources.SITEID instead.
                    if(siteCriteria == null) {
                    	if(!siteId.equals(new Long(-2l)) && !siteId.equals(new Long(0l)) ) {
                        	siteCriteria = new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL);
                        }
                        else if(siteId.equals(new Long(0l)) ) {
                        	siteCriteria = new Criteria(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
                        }
                    }
                    if(ServiceDeskUtil.getInstance().isMSPLicense()) {
	                    // In the MSP type view for requesters who are not account managers, or for
	                    // all sites, assets of the MSP organization account are also allowed when
	                    // they are owned by the user or the user's department; the user is
	                    // resolved as in the user and department categories.
	                    if ("typewiseasset".equals(category) && (( (user_type.equals("Requester"))&& !isAccManager)|| siteId == -2)) {
	                    	userID = (Long) request.getAttribute("userID");
	                		user = (String) viewCtx.getStateParameter("userID");
	                		userID = getUserID(userID, user);
	                		Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
	                    	if ( userID != null && userID > 0 ) 
	                    	{
	                    		Criteria mspAccAssetCrit = new Criteria(Column.getColumn( "AccountSiteMapping",  "ACCOUNTID" ), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaUser","USER_ID"),userID,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL)));
	                    		siteCriteria = siteCriteria.or(mspAccAssetCrit);
	                    	}
	                    }
                    }
                    if (ServiceDeskUtil.getInstance().isMSPLicense())
                    { 
                    	// The AccountSiteMapping join is added here only if no earlier step added
                    	// it, since the account criteria below need that table.
                    	if(!sql.getTableList().contains(Table.getTable("AccountSiteMapping"))){
                    		sql.addJoin(new Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
                    	}
                    	 // The account starts as the session's WF_ACCOUNTID; a requester is
                    	 // instead held to their own account by an AND, which narrows every site
                    	 // clause built above.
                    	 Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
                    	 if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
                    		 accountId = MSPFactory.getAccountUtil().getRequesterAccount(HdServiceDeskUtil.getInstance().getUserId());
                    	 	 siteCriteria=siteCriteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accountId, QueryConstants.EQUAL));
                    	 }
                         // A technician viewing all sites or no particular site also gets the
                         // account's shared asset criteria merged in.
                         if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && (siteId == null || siteId < 0) ){
                        	 siteCriteria = APIFrameworkUtil.mergeCriteria(siteCriteria, MSPFactory.getMSPDeskUtil().getShareAssetCriteria(accountId,"CI"), false);
                         }
                    }
                    
                    // The category criteria saved before the site steps are ANDed with the
                    // combined site criteria.
                    sql.setCriteria(cr.and(siteCriteria));
                  
                }
                // Left joins keep CIs that have no product, owner, user, department or site; those
                // columns then come back empty.
                Join compDefJoin	=	new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN);
                sql.addJoin(compDefJoin);
                // Checked first because the base query may already join ResourceOwner.
                if(!sql.getTableList().contains(Table.getTable("ResourceOwner"))){
                	Join ownerJoin 		=	new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
                	sql.addJoin(ownerJoin);
                }
                Join aaUserJoin		=	new Join("ResourceOwner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
                sql.addJoin(aaUserJoin);
                Join joinDeptDef	=	new Join("ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
                sql.addJoin(joinDeptDef);
                Join joinSite		=	new Join("CI", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);
                sql.addJoin(joinSite);
                // The aliases given here (AssetName, SerialNo, ProductName, Department, User,
                // Site) are the names setCriteria matches search columns against.
                sql.addSelectColumn(Column.getColumn("CI", "CIID"));
                sql.addSelectColumn(Column.getColumn("CI", "CINAME","AssetName"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("Resources", "SERIALNO","SerialNo"));
				sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
                sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME","ProductName"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));				
                sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME","Department"));				
				sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));				
                sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","User"));				
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));				
                sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME","Site"));				
                sql.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
                logger.log (Level.FINE, "Select query is :: "+ RelationalAPI.getInstance().getSelectSQL(sql));
            }
        }
        catch (Exception ex)
        {
            // Any failure is printed and thrown on, so a partly built query, without its site or
            // account limits, is never returned.
            ex.printStackTrace();
            throw ex;
        }
        // The search filter goes on last, ANDed with the category and site criteria. A missing or
        // unknown category leaves no query to search.
        if(sql != null)
        setCriteria(sql, viewCtx);
        return sql;
	}

	/**
	 * Starts from the owned-asset query and adds a ResourceOwner.DEPTID equality, ANDed with any
	 * criteria the base query already has or used alone when it has none.
	 */
	private SelectQuery getDepartmentAssetCIsSQL(Long deptID) throws Exception 
	{
		SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
		Criteria criteria = sql.getCriteria();
		if (criteria == null)
		{
			criteria = new Criteria(Column.getColumn( "ResourceOwner",  "DEPTID" ), deptID , QueryConstants.EQUAL);
		}
		else
		{
			criteria = criteria.and(new Criteria(Column.getColumn( "ResourceOwner",  "DEPTID" ), deptID , QueryConstants.EQUAL));
		}
		sql.setCriteria(criteria);
		return sql;
	}
	
	/**
	 * Same as the department query, but the owner filter is ResourceOwner.USERID.
	 */
	private SelectQuery getUserAssetCIsSQL(Long userID) throws Exception 
	{
		SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
		Criteria criteria = sql.getCriteria();
		if (criteria == null)
		{
			criteria = new Criteria(Column.getColumn( "ResourceOwner",  "USERID" ), userID , QueryConstants.EQUAL);
		}
		else
		{
			criteria = criteria.and(new Criteria(Column.getColumn( "ResourceOwner",  "USERID" ), userID , QueryConstants.EQUAL));
		}
		sql.setCriteria(criteria);
		return sql;
	}

	/**
	 * Filters all assets by the type IDs returned for the type and its children, ANDed with the
	 * base query's criteria; for example, if type 5 yields 5, 7 and 9, the filter is CI.CITYPEID
	 * IN (5, 7, 9).
	 */
	private SelectQuery getAllAssetCIsByTypeSQL(Long ciType) throws Exception 
	{
		SelectQuery sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
		Vector childTypesVec = HdCMDBUtil.getInstance().getCITypeWithChildren(ciType);
		Long[] typeIDs = new Long[childTypesVec.size()];
		for (int i=0; i<childTypesVec.size(); i++)
		{
			typeIDs[i] = (Long) childTypesVec.get(i);
		}
		Criteria criteria = sql.getCriteria().and(new Criteria(Column.getColumn("CI", "CITYPEID"), typeIDs, QueryConstants.IN));
		sql.setCriteria(criteria);
		return sql;
	}

	/**
	 * The view title is the product name, whatever the category.
	 */
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
	
	/**
	 * Keeps a given Long ID; only when it is null is the string trimmed and parsed, so " 42 "
	 * gives 42. A string that is not a number is logged and null is returned.
	 */
	public Long getUserID(Long userID, String user){
		if (userID == null && user != null)
        {
            try
            {
                userID = Long.parseLong(user.trim());
            }
            catch (NumberFormatException nf)
            {
                logger.log(Level.SEVERE,"NumberFormatException", nf);
            }
        }
		return userID;
	}

}

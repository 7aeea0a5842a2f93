/*
 * Serves a JSON list of users, each as an id and label pair, but only for requests whose category
 * is technicians. A select over AaaUser sorted by first name is narrowed by the command: a site
 * restriction from TechSiteMappingUtil, or an inner join to Queue_Technician for one queue. Any
 * other command keeps the query without a criteria. MDHSettings then adjusts the query before it
 * runs on a connection from DBUtilities, and each row becomes one entry in the options array.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGTServlet extends HttpServlet {
	
	private static final long serialVersionUID = 2752135849284111345L;
	private static Logger logger = Logger.getLogger(SGTServlet.class.getName());

	/**
	 * The request parameters can take the following format -
	 * command=get_technicians_for_site&siteId=<siteId>&category=technicians
	 */
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	
    	// Either parameter may be null, and null matches none of the string checks below, so a
    	// missing category gets an empty response.
    	String command = request.getParameter("command");
    	String category = request.getParameter("category");
    	
    	response.setContentType("application/json");
    	JSONObject returnValue = new JSONObject();
    	try {
    		ServiceDeskUtil.getInstance().getUserId();
    		if ("technicians".equals(category)) {
    			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
    			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    			Column nameColumn = Column.getColumn("AaaUser", "FIRST_NAME");
    			query.addSelectColumn(nameColumn);
    			query.addSortColumn(new SortColumn(nameColumn, true));
    			if ("get_technicians_for_site".equals(command)) {
    				// A missing or non-numeric siteId makes new Long throw, so the site
    				// restriction is built for 0.
    				Long siteId = 0L;
    				try {
    					siteId = new Long(request.getParameter("siteId"));
    				} catch(Exception e) {
        			    SGTServlet.logger.log(Level.INFO,"Exception parsing siteId {0}", siteId);
    				}
    				query.setCriteria(TechSiteMappingUtil.getInstance().getTechRestrictedCriteria(siteId, "AaaUser", "USER_ID"));
    			}
    			else if ("get_technicians_for_group".equals(command)) {
    				// The inner join keeps only users with a Queue_Technician row, and the
    				// criteria below keeps one queue; for example, groupId=5 gives QUEUEID = 5.
    				query.addJoin(new Join("AaaUser", "Queue_Technician", new String[] {"USER_ID"}, new String[] {"TECHNICIANID"}, Join.INNER_JOIN));
    				query.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
    				// The same fallback applies here: a missing or unparsable groupId filters on
    				// queue 0.
    				Long queueId = 0L;
    				try {
    					queueId = new Long(request.getParameter("groupId"));
    				} catch(Exception e) {
        			    SGTServlet.logger.log(Level.INFO,"Exception parsing queueId {0}", queueId);
    				}
    				query.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, QueryConstants.EQUAL));
    			}
    			Connection conn = null;
        		DataSet techsSet = null;
    	        try {
    	            conn = DBUtilities.getInstance().getConnection("SGTServlet - " + command);
    	            // This runs after the command's criteria is set, so it sees the finished
    	            // query.
    	            MDHSettings.getInstance().updateHelpdeskCriteria(query);
    	            techsSet = RelationalAPI.getInstance().executeQuery(query, conn);
    	            JSONArray techJSONArray = new JSONArray();
    	            while (techsSet.next()) {
    	            	// A value that is not a Long or String fails the cast and lands in the
    	            	// catch, giving status error.
    	            	Long techId = (Long)techsSet.getValue("USER_ID");
    	            	String techName = (String)techsSet.getValue("FIRST_NAME");
    	            	JSONObject techJSON = new JSONObject();
    	            	techJSON.put("id", techId);
    	            	techJSON.put("label", techName);
    	            	techJSONArray.put(techJSON);
    	            }
    	        	returnValue.put("options", techJSONArray);
		        	returnValue.put("status", "success");
    	        } catch (Exception e) {
    	            logger.log(Level.SEVERE, "Exception executing query", e);
    	            // On failure, options is left unset, but the response below is still written
    	            // with status error.
    	            returnValue.put("status", "error");
    	        } finally {
    	        	// Closing in finally releases the result set and connection even when the
    	        	// query or a cast fails.
    	        	DBUtilities.closeQuietly(techsSet);
    	        	DBUtilities.closeQuietly(conn);
    			}
    			PrintWriter out = response.getWriter();
        		out.print(returnValue.toString());
        		out.close();
    		}
		}  catch (Exception e) {
	        // Failures here, such as from getUserId or getWriter, are only logged, and no JSON is
	        // written.
	        logger.log(Level.SEVERE, "Exception", e);
	    }
    }
    
}

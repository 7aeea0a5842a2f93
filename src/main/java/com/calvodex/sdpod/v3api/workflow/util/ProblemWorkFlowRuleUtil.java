/*
 * invokeWorkFlow reads the problem's rules for the event and tests each one against newBean only.
 * It merges the actions of all matching rules into one JSON object, then applies them with a
 * single update call. No call is made when no rule matches.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The workflow rules of problems (WorkflowRule, MODULE "problem"): for the event, each rule whose criteria field of
 * the problem holds the criteria value (a reference by its id; a rule without criteria always) sets its action
 * field to the action value, written as the System user.
 */
public class ProblemWorkFlowRuleUtil {

	private static final ProblemWorkFlowRuleUtil INSTANCE = new ProblemWorkFlowRuleUtil();

	public static ProblemWorkFlowRuleUtil getInstance() {
		return INSTANCE;
	}

	public void invokeWorkFlow(WorkFlowType workFlowType, WorkFlowInvocationType flowType, Problem newBean, Problem oldBean, EntityOperation operation,
			EntityInternalEvent event) throws Exception {
		JSONObject actions = new JSONObject();
		// EVENT is compared with the enum's name, such as "EDIT".
		Iterator<Row> rules = DataAccess.get("WorkflowRule", new Criteria(Column.getColumn("WorkflowRule", "MODULE"), "problem", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkflowRule", "EVENT"), workFlowType.name(), QueryConstants.EQUAL))).getRows("WorkflowRule");
		while (rules.hasNext()) {
			Row rule = rules.next();
			String field = rule.getString("CRITERIAFIELD");
			// When the field holds an object, its referenced id is compared: {"status":{"id":3}}
			// gives 3. Otherwise the plain value is used. A missing field gives null, which is
			// compared as the text "null".
			Object value = field == null ? null : newBean.optJSONObject(field) != null ? newBean.getReferEntityID(field) : newBean.opt(field);
			// The comparison is by string, so a value of 3 matches CRITERIAVALUE "3".
			if (field == null || String.valueOf(value).equals(rule.getString("CRITERIAVALUE"))) {
				// A later matching rule with the same ACTIONFIELD overwrites an earlier one. A
				// null ACTIONVALUE is sent as JSON null.
				actions.put(rule.getString("ACTIONFIELD"), rule.get("ACTIONVALUE") == null ? JSONObject.NULL : rule.get("ACTIONVALUE"));
			}
		}
		if (!actions.isEmpty()) {
			// All merged actions go into one update of the problem whose id comes from
			// getProbelmID.
			SDPAPIUtil.invokeUpdateAPI("problem", newBean.getProbelmID(), null, actions, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false);
		}
	}
}

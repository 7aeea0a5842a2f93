/*
 * Maps rows of Zia_Module_Prediction_Mapping to module beans, either one by id or all, through a
 * single shared instance.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The AI modules of the portals (Zia_Module_Prediction_Mapping: a module's prediction action, and whether it is on). */
public class AIModuleDAO {

	private static final AIModuleDAO INSTANCE = new AIModuleDAO();

	public static AIModuleDAO getInstance() {
		return INSTANCE;
	}

	/** The module of that id, or null. */
	public ZiaPredictionModule getModule(Long moduleId) throws Exception {
		// Filters on ID and returns the first match, or null when no row matches.
		List<ZiaPredictionModule> modules = get(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "ID"), moduleId, QueryConstants.EQUAL));
		return modules.isEmpty() ? null : modules.get(0);
	}

	public List<ZiaPredictionModule> getAllModules() throws Exception {
		// Passes no criteria, so every mapping row is read.
		return get(null);
	}

	private List<ZiaPredictionModule> get(Criteria criteria) throws Exception {
		List<ZiaPredictionModule> modules = new ArrayList<>();
		// Builds one bean per row, in the order the rows come back.
		for (Iterator<Row> rows = DataAccess.get("Zia_Module_Prediction_Mapping", criteria).getRows("Zia_Module_Prediction_Mapping"); rows.hasNext();) {
			Row row = rows.next();
			ZiaPredictionModule module = new ZiaPredictionModule();
			module.setId(row.getLong("ID"));
			module.setName(row.getString("MODULE"));
			module.setAction(row.getString("ACTION"));
			module.setDisplay(row.getString("DISPLAY"));
			// ISENABLED becomes the bean's actionEnabled flag.
			module.setActionEnabled(row.getBoolean("ISENABLED"));
			module.setPortalId(row.getLong("HELPDESKID"));
			modules.add(module);
		}
		return modules;
	}
}

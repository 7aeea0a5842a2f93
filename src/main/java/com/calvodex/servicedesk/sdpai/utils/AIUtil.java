/*
 * Static helpers for AI settings, the module mapping table, saved model files and training job
 * ids.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.utils.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** AI settings, modules, models and training jobs. */
public class AIUtil {

	/** The locales Zia works in (setting ai.supported_languages). */
	public static ArrayList<String> getZiaSupportedLanguages() {
		// Splits on commas with optional spaces after them, so "en_US, fr_FR" gives [en_US,
		// fr_FR]. The default is a single "en_US".
		return new ArrayList<>(Arrays.asList(AppSettings.get("ai.supported_languages", "en_US").split(",\\s*")));
	}

	/** Portal to prediction action to module name to its module record (Zia_Module_Prediction_Mapping). */
	public static HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> getZiaModulePredictions() throws Exception {
		HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> map = new HashMap<>();
		for (ZiaPredictionModule m : AIModuleDAO.getInstance().getAllModules()) {
			// A later module with the same portal, action and name replaces the earlier one.
			map.computeIfAbsent(m.getPortalId(), k -> new HashMap<>()).computeIfAbsent(m.getAction(), k -> new HashMap<>()).put(m.getName(), m);
		}
		return map;
	}

	/** Whether the trained model of the module's action is saved (<root>/ZIA/models/<moduleId>_<action>.model). */
	public static boolean modelAvailable(String action, Long moduleId) {
		// Example: moduleId 12 and action "parser" check <root>/ZIA/models/12_parser.model. Only
		// whether the file exists is tested.
		return new File(SDDataManager.getInstance().getRootDir(), "ZIA/models/" + moduleId + "_" + action + ".model").exists();
	}

	/** The training job of the module (ZIA_TRAINING_JOB), or null. */
	public static Long getTrainingJobID(Long moduleId) throws Exception {
		Object id = DBUtilities.getInstance().getResultObject("ZIA_TRAINING_JOB", new Criteria(Column.getColumn("ZIA_TRAINING_JOB", "MODULEID"), moduleId, QueryConstants.EQUAL), "JOBID");
		// Whatever numeric type the column returns, it is converted to Long.
		return id == null ? null : ((Number) id).longValue();
	}

	/** The AI setting (ai.<key>), or null. */
	public static String getAIProperty(String key) {
		// Returns the setting under the "ai." prefix, so key "x" reads "ai.x".
		return AppSettings.get("ai." + key);
	}
}

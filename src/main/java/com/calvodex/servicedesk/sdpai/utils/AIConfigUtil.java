/*
 * Schedules training and parser-initialisation runs through TrainingScheduler and
 * CalendarScheduler. The startup-style methods walk AIUtil's portal to prediction to module map
 * and switch the helpdesk thread-local to each portal. Under that portal they check its license
 * state and model availability, then queue a one-time schedule for the chosen job. The caller's
 * helpdesk is restored in finally. Approval prediction is handled only by its own method, while
 * the default path covers every other prediction, and the remaining methods build one-time
 * schedules for the current date and time.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIConfigUtil {

	private static AIConfigUtil confUtil = null;
	private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());

	/**
	 * Lazily creates the shared instance on first call; the class keeps no instance state, and
	 * every other public method here is static.
	 */
	public static AIConfigUtil getInstance() throws Exception {
		logger.entering("AIConfigUtil", "getInstance()");
		if (confUtil == null) {
			confUtil = new AIConfigUtil();
		}
		logger.exiting("AIConfigUtil", "getInstance()");
		return confUtil;
	}

	/**
	 * Routes a job by the JSON "type": exactly "Periodic" goes to periodic scheduling, and any
	 * other value goes to calendar scheduling under AITrainingSchedule. A missing "type" or any
	 * scheduler failure is caught and only its message logged, so callers get no signal.
	 */
	public static void addTrainingJob(Long jobID, JSONObject jsonObject) {
		try {
			logger.log(Level.INFO, "scheduler json::{0}", jsonObject);
			Object type = jsonObject.get("type");
			if (type.equals("Periodic")) {
				TrainingScheduler.handlePeriodicScheduling(jobID, jsonObject);
			} else {
				TrainingScheduler.handleCalendarScheduling(jobID, jsonObject, "AITrainingSchedule");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	public static void addDefaultAITraining() throws Exception {
		Long moduleId = null;
		String action = "";
		HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePrediction = AIUtil
				.getZiaModulePredictions();
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		try {
			if (portalwisePrediction != null) {
				for (Long portalid : portalwisePrediction.keySet()) {
					HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction
							.get(portalid);
					for (String prediction : predictionmap.keySet()) {
						// Approval prediction is skipped here because
						// addApprovalPredictionTraining schedules it separately.
						if (!prediction.equals(AIConstants.APPROVAL_PREDICTION)) {
							HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap
									.get(prediction);
							// Only the request-module bean of each prediction is considered, and
							// only when its action is enabled.
							ZiaPredictionModule predictionbean = modulewisepredictionbean.get(AIConstants.MODULE_REQUEST);
							if (predictionbean.getActionEnabled()) {
								moduleId = predictionbean.getId();
								action = predictionbean.getAction();
								// The helpdesk is switched first so that the license check and the
								// lookups below run under this portal; the finally restores the
								// caller's value once all portals are done.
								MDHThreadLocal.setHelpdeskId(portalid);
								logger.log(Level.INFO, "Training started for portalid::{0}::moduleid::{1}",
										new Object[] { portalid, moduleId });
								if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalid)) {
									logger.log(Level.INFO, "Training started for the active portals::{0}", portalid);
									Long jobId = null;
									logger.log(Level.INFO, "action::{0}", action);
									JSONObject dataJson = null;
									boolean needTraining = false;
									// For the parser action, training is needed only when no
									// parser data JSON can be read; for other actions, only when
									// AIUtil reports no model for this module. For example, a
									// parser with stored data skips training and instead schedules
									// AIParserInitSchedule.
									if (AIConstants.PARSER.equals(action)) {
										dataJson = ZiaParser.getInstance().readParserDataJson();
										needTraining = dataJson == null;
									} else {
										needTraining = !AIUtil.modelAvailable(action, moduleId);
									}
									if (needTraining) {
										logger.log(Level.INFO, "Going to add default training for {0}", action);
										// A null job id means no schedule is added for this
										// module.
										jobId = AIUtil.getTrainingJobID(moduleId);
										if (jobId != null) {
											AIConfigUtil.addTrainingSchedule(jobId, "AITrainingSchedule");
										}
									} else {
										logger.log(Level.INFO, "Model already available for {0}", action);
										if (AIConstants.PARSER.equals(action)) {
											logger.log(Level.INFO,
													"Going to initialise the NLBot for {0} in a schedule", portalid);
											jobId = AIUtil.getTrainingJobID(moduleId);
											if (jobId != null) {
												AIConfigUtil.addTrainingSchedule(jobId, "AIParserInitSchedule");
											}
										}
									}
								} else {
									logger.log(Level.INFO,
											"Default training is not done for the retired/expired portal::{0}", portalid);
								}
							}
						}
					}
				}
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(helpdeskid);
		}
	}

	/**
	 * Unlike the default path, this takes the portal id from the bean rather than the map key, and
	 * it schedules training without checking whether a model already exists.
	 */
	public static void addApprovalPredictionTraining() throws Exception {
		HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePrediction = AIUtil
				.getZiaModulePredictions();
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		try {
			if (portalwisePrediction != null) {
				for (Long portalid : portalwisePrediction.keySet()) {
					HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction
							.get(portalid);
					HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap
							.get(AIConstants.APPROVAL_PREDICTION);
					ZiaPredictionModule predictionbean = modulewisepredictionbean.get(AIConstants.MODULE_REQUEST);
					Long portalID = predictionbean.getPortalId();
					Long moduleId = predictionbean.getId();
					MDHThreadLocal.setHelpdeskId(portalID);
					if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
						logger.log(Level.INFO, "Approval Prediction training started for the active portal::{0}",
								portalID);
						Long jobId = AIUtil.getTrainingJobID(moduleId);
						if (jobId != null) {
							AIConfigUtil.addTrainingSchedule(jobId, "AITrainingSchedule");
							logger.log(Level.INFO, "Approval Prediction training is scheduled during startup");
						}
					} else {
						logger.log(Level.INFO,
								"Approval Prediction training is not done for the retired/expired portal::{0}",
								portalID);
					}
				}
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(helpdeskid);
		}
	}

	/**
	 * Adds a one-time run a minute from now, so 14:37 gives 14:38 on today's date.
	 */
	public static void addVectorSolutionSearchSchedule() {
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
		Calendar calInsta = Calendar.getInstance();
		Date date = calInsta.getTime();
		String formattedDate = dateFormater.format(date);
		Properties prop = new Properties();
		prop.put("workflowName", "ZiaSolVecSearchTemplate");
		prop.put("scheduleName", "ZiaSolVecSearchTask");
		prop.put("scheduleType", "Once");
		// Hour, minute and the date fields all come from one Calendar snapshot, so they describe
		// the same moment.
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(calInsta.get(Calendar.HOUR_OF_DAY), calInsta.get(Calendar.MINUTE) + 1));
		prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(formattedDate));
		prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(formattedDate));
		prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(formattedDate));
		logger.log(Level.INFO, "Schedule Once Properties : {0}", prop);
		CalendarScheduler scheduler = new CalendarScheduler();
		scheduler.addSchedule(prop);
	}
	
	/**
	 * Queues a one-time run for the current date, hour and minute with no offset; for example, at
	 * 09:05 the JSON holds hour 9 and minutes 5, with the date formatted as dd-MM-yyyy.
	 */
	public static void addTrainingSchedule(Long jobId, String scheduleName) throws Exception {
		JSONObject scheduler = new JSONObject();
		SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
		Calendar calInsta = Calendar.getInstance();
		Date date = calInsta.getTime();
		scheduler.put("type", "Once");
		scheduler.put("date", dateFormater.format(date));
		scheduler.put("hour", date.getHours());
		scheduler.put("minutes", date.getMinutes());
		// The schedule name is passed through unchanged; the callers here use AITrainingSchedule
		// or AIParserInitSchedule.
		TrainingScheduler.handleCalendarScheduling(jobId, scheduler, scheduleName);
	}
}

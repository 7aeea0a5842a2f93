-- Seed rows: one portal, users with roles, sites and groups.

INSERT INTO HelpdeskDetails (HELPDESKID, HELPDESKNAME, SHORTNAME) VALUES (1, 'IT Help Desk', 'itdesk'), (2, 'Facilities', 'facilities');

-- Users: 1 system, 2 administrator, 3 and 4 technicians on different sites and groups, 5 requester, 6 a technician of portal 2 only.
INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME) VALUES (1, 'System', NULL), (2, 'Administrator', NULL), (3, 'Howard', 'Stern'), (4, 'Alice', 'Brown'), (5, 'Bob', 'Requester'), (6, 'Zara', 'Facility');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (2, 2, 'administrator'), (3, 3, 'howard'), (4, 4, 'alice'), (5, 5, 'bob'), (6, 6, 'zara');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2), (3, 3), (4, 4), (5, 5), (6, 6);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'SDSiteAdmin'), (3, 'SDGuest'), (4, 'ViewRequests'), (5, 'SDChangeManager');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 1), (3, 4), (4, 4), (5, 3), (6, 4);
INSERT INTO SDUser (USERID, STATUS) VALUES (1, 'ACTIVE'), (2, 'ACTIVE'), (3, 'ACTIVE'), (4, 'ACTIVE'), (5, 'ACTIVE'), (6, 'ACTIVE');
INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (1, 1, 'ACTIVE'), (2, 1, 'ACTIVE'), (3, 1, 'ACTIVE'), (4, 1, 'ACTIVE'), (5, 1, 'ACTIVE'), (6, 2, 'ACTIVE');

INSERT INTO SiteDefinition (SITEID, NAME, HELPDESKID, TIMEZONE) VALUES (1, 'Chennai', 1, 'Asia/Kolkata'), (2, 'London', 1, 'Europe/London'), (3, 'Annex', 2, NULL);
INSERT INTO TechSiteMapping (TECHNICIANID, SITEID) VALUES (2, 1), (3, 1), (4, 2), (6, 3);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, HELPDESKID) VALUES (1, 'Hardware', 1), (2, 'Network', 1);
INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (1, 3), (2, 4), (2, 2);

-- SLA timers. Chennai works Monday to Saturday 9:00-18:00 with a 13:00-14:00 break, but not on the 2nd and 4th
-- Saturdays of a month, and not on its holiday Monday 10 March 2025; London is open 24x7; other sites (-1) work
-- Monday to Friday 9:00-17:00.
INSERT INTO OperationalHours (SITEID, DAYNAME, STARTTIME, ENDTIME, BREAKSTARTTIME, BREAKENDTIME, EXCLUDE_WEEKS) VALUES
 (1, 'Monday', 540, 1080, 780, 840, NULL), (1, 'Tuesday', 540, 1080, 780, 840, NULL), (1, 'Wednesday', 540, 1080, 780, 840, NULL),
 (1, 'Thursday', 540, 1080, 780, 840, NULL), (1, 'Friday', 540, 1080, 780, 840, NULL), (1, 'Saturday', 540, 1080, 780, 840, '[2,4]'),
 (2, 'Sunday', 0, 1440, NULL, NULL, NULL), (2, 'Monday', 0, 1440, NULL, NULL, NULL), (2, 'Tuesday', 0, 1440, NULL, NULL, NULL), (2, 'Wednesday', 0, 1440, NULL, NULL, NULL),
 (2, 'Thursday', 0, 1440, NULL, NULL, NULL), (2, 'Friday', 0, 1440, NULL, NULL, NULL), (2, 'Saturday', 0, 1440, NULL, NULL, NULL),
 (-1, 'Monday', 540, 1020, NULL, NULL, NULL), (-1, 'Tuesday', 540, 1020, NULL, NULL, NULL), (-1, 'Wednesday', 540, 1020, NULL, NULL, NULL),
 (-1, 'Thursday', 540, 1020, NULL, NULL, NULL), (-1, 'Friday', 540, 1020, NULL, NULL, NULL);
INSERT INTO HolidayDefinition (HOLIDAYID, SITEID, HOLIDAYDATE, NAME) VALUES (1, 1, DATE '2025-03-10', 'Company Day');
-- SLA 1: 4 working hours (first response 1 hour) in Chennai; its OLA gives the Hardware group 3 hours. SLA 2: 1 day 2 hours in London.
INSERT INTO SLADefinition (SLAID, SLANAME, SITEID, IS_FR_ENABLED, DUEBYDAYS, DUEBYHOURS, DUEBYMINUTES, FR_DUEBYHOURS) VALUES (1, 'Four Hours', 1, TRUE, 0, 4, 0, 1), (2, 'One Day', 2, FALSE, 1, 2, 0, 0);
INSERT INTO OLADefinition (OLAID, SLAID, QUEUEID, DUEBYDAYS, DUEBYHOURS, DUEBYMINUTES) VALUES (1, 1, 1, 0, 3, 0);
-- Unpicked requests of Hardware escalate after 1 working day and 30 minutes.
INSERT INTO QueueEscalation (QUEUEID, ESCAFTERDAYS, ESCAFTERHOURS, ESCAFTERMINUTES) VALUES (1, 1, 0, 30);
INSERT INTO OLAStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Within OLA'), (2, 'Violated');
-- Request 1: Chennai, Friday 7 March 2025 16:00 IST. Request 2: Chennai, Wednesday 5 March 2025 10:00 IST, on hold from
-- 12:00 to Thursday 10:00, worked by Hardware from 10:00.
INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME, SITEID, SLAID, HELPDESKID) VALUES (1, 'Printer not working', 1741343400000, 1, 1, 1), (2, 'VPN drops', 1741149000000, 1, 1, 1);
INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (1, 1, 1741343400000), (2, 1, 1741149000000);
INSERT INTO WorkOrderStates (WORKORDERID, OLA_STATUS) VALUES (1, 1), (2, 1);
INSERT INTO RequestOnHold (ONHOLDID, WORKORDERID, STARTTIME, ENDTIME) VALUES (1, 2, 1741156200000, 1741235400000);
INSERT INTO WO_Assessment (ASSESSMENTID, WORKORDERID, EXECUTEDTIME) VALUES (1, 2, 1741149000000);
INSERT INTO WO_Group_Info (ASSESSMENTID, WORKORDERID, GROUPID) VALUES (1, 2, 1);
INSERT INTO Hold_Period_Group (HOLDID, ASSESSMENTID, HOLD_TIME, HOLD_OFF_TIME) VALUES (1, 1, 1741156200000, 1741235400000);

-- Settings (GlobalConfig), request closure codes and request additional fields (API v2 executors).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('RequestConfig', 'is_auto_close_enabled', 'true'), ('RequestConfig', 'is_close_comment_mandatory', 'false'), ('Approval_Clarification', 'Enable_Resolved', 'true'), ('FAFR', 'ISFAFRENABLED', 'false'), ('ApprovalAction', 'MandatePurchaseApprovalComments', 'true'), ('Modules', 'ChangeModule', 'true'), ('MobileAppSecurity', 'allow_screenshots', 'false'), ('MobileAppSecurity', 'session_timeout_minutes', '30'), ('Chat', 'IS_ENABLED', 'true');
INSERT INTO RequestClosureCode (CLOSURECODEID, HELPDESKID, CLOSURECODENAME, DESCRIPTION, ISINACTIVE) VALUES (1, 1, 'Success', 'The request was fulfilled', FALSE), (2, 1, 'Canceled', 'The requester withdrew the request', FALSE), (3, 1, 'Unable to Reproduce', NULL, TRUE), (4, 2, 'Done', NULL, FALSE);
INSERT INTO RequestUDFField (FIELDID, HELPDESKID, FIELDNAME, DISPLAYNAME, FIELDTYPE, MANDATORYONCLOSE) VALUES (1, 1, 'udf_sline_1', 'Asset Tag', 'String', TRUE), (2, 1, 'udf_pick_1', 'Impact Area', 'PickList', FALSE), (3, 2, 'udf_sline_1', 'Room', 'String', TRUE);

-- Task engine schedules: the one-off maintenance tasks run at start, then every hour until they suspend themselves.
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (1, 'WorklogHistoryMigrationTemplate', 'com.calvodex.servicedesk.tasks.MigrateWorklogHistory'),
 (2, 'WorklogPickListMigrationTemplate', 'com.calvodex.servicedesk.tasks.MigrateWorklogPickList'), (3, 'UserStatusChangeTemplate', 'com.calvodex.servicedesk.tasks.UserStatusChangeTask');
INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_TIME, REPEAT_SECONDS, ADMIN_STATUS) VALUES (1, 1, 0, 3600, 3), (2, 2, 0, 3600, 3), (3, 3, 0, 3600, 3);
-- Worklog history under the old names (MigrateWorklogHistory). Task 1 and problem 1 are of portal 1, whose worklog
-- pick-list field "Work Type" is UDF_CHAR1 of WorkLog_Fields_1; history row 4 and project row 2 (no task) stay.
INSERT INTO TaskDetails (TASKID, TITLE, HELPDESKID) VALUES (1, 'Replace toner', 1);
INSERT INTO Problem (PROBLEMID, TITLE, HELPDESKID) VALUES (1, 'Printers jam', 1);
INSERT INTO TaskDetailsHistory (HISTORYID, TASKID, OPERATION) VALUES (1, 1, 'ADD_generaltaskworklog'), (2, 1, 'UPDATE_requesttaskworklog'), (3, 1, 'DELETE_changetaskworklog'), (4, 1, 'UPDATE');
INSERT INTO TaskDetailsHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME) VALUES (1, 2, 'Timespent'), (2, 2, 'Description'), (3, 2, 'Work Type'), (4, 4, 'Description');
INSERT INTO ProjectHistory (HISTORYID, PROJECTID, TASKID, OPERATION) VALUES (1, 1, 1, 'ADD_projectworklog'), (2, 1, NULL, 'ADD_projectworklog');
INSERT INTO ProjectHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME) VALUES (1, 1, 'Tech_charge');
INSERT INTO ProblemHistory (HISTORYID, PROBLEMID, OPERATION) VALUES (1, 1, 'UPDATE_problemworklog');
INSERT INTO ProblemHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME) VALUES (1, 1, 'Inc_nonOperationalHours'), (2, 1, 'Work Type');
INSERT INTO ChangeHistory (HISTORYID, CHANGEID, OPERATION) VALUES (1, 1, 'ADD_changeworklog');
INSERT INTO ChangeHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME) VALUES (1, 1, 'time_spent'), (2, 1, 'owner');
-- Worklog pick-list text of portal 1 waiting to become option ids (MigrateWorklogPickList); "Lunch" has no option.
INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, FIELDTYPE, HELPDESKID) VALUES (301, 'WorkLog_Fields_1', 'UDF_CHAR1', 'Work Type', 'udf_pick_301', 'PickList', 1);
INSERT INTO UDF_PickListValues (PICKLISTID, COLUMNALIASESID, OPTIONVALUE) VALUES (1, 301, 'Travel'), (2, 301, 'Onsite');
INSERT INTO WorkLog_Fields_1 (WORKLOGID, TEMP_UDF_CHAR1) VALUES (1, 'Travel'), (2, 'ONSITE'), (3, 'Lunch'), (4, NULL), (5, 'Lunch');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('PICKLIST_MIGRATION', 'WorkLog_Fields_1', '{"lastRecordId":9223372036854775807,"isFullyMigrated":false}');
-- Status spellings to fix (UserStatusChangeTask): 7 "Active"; 8 "resigned" but still in portal 2 (to be deleted);
-- 9 "Resigned" in no portal.
INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME) VALUES (7, 'Carl', 'Mixed'), (8, 'Dora', 'Leaver'), (9, 'Ed', 'Gone');
INSERT INTO SDUser (USERID, STATUS) VALUES (7, 'Active'), (8, 'resigned'), (9, 'Resigned');
INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (7, 2, 'ACTIVE'), (8, 2, 'resigned');

-- A request survey with a radio question (two options) and a rating question (two ratings), and a survey template.
INSERT INTO Survey_Main (SURVEYID, SURVEYNAME, STATUSID, TYPEID, MODULE, CREATEDTIME, HELPDESKID) VALUES (1, 'Request satisfaction', 2, 1, 'Request', 0, 1);
INSERT INTO Survey_Questions (QUESID, SURVEYID, QUESTION, QUESTYPE, QUESORDER) VALUES (1, 1, 'Was your issue resolved?', 'radio', 1), (2, 1, 'Rate the technician', 'rating', 2);
INSERT INTO Survey_Radio (RADIOID, QUESID, RADIOVALUE, RADIOORDER) VALUES (1, 1, 'Yes', 1), (2, 1, 'No', 2);
INSERT INTO Survey_Rating (RATINGID, QUESID, RATINGVALUE, RATING) VALUES (1, 2, 'Excellent', 5), (2, 2, 'Poor', 1);
INSERT INTO Survey_Templates (TEMPLATEID, TEMPLATENAME, DESCRIPTION, TYPEID) VALUES (1, 'Closed requests', 'Sent when a request is closed', 1);

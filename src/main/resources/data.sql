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

-- Dashboards on; howard may see announcements; alice is a department head; bob is in the Finance user group.
-- Views: default home views and widget tabs of all; the public web tab Intranet; the public dashboard Helpdesk
-- Overview (requests by site as bars, by SLA as a matrix); Hardware Team shared to the Hardware group (howard);
-- Department Portal shared to department heads (alice); howard's private home page and alice's private dashboard.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Modules', 'Dashboard', 'true');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (60, 'ViewAnnouncements');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (3, 60);
INSERT INTO OrgRoles (ORGROLEID, ROLENAME) VALUES (1, 'Reporting Manager'), (2, 'Department Head');
INSERT INTO UserOrgRoleMapping (USERID, ORGROLEID) VALUES (4, 2);
INSERT INTO UserGroupDefinition (USERGROUPID, GROUPNAME) VALUES (1, 'Finance users');
INSERT INTO UserGroupMembers (USERGROUPID, USERID) VALUES (1, 5);
INSERT INTO DashboardViewDefinition (DVDID, VIEWNAME, VIEWTYPE, DESCRIPTION, CREATEDBY) VALUES (1, 'DefaultMyView', 'DEFAULT_HOME', NULL, 1),
 (2, 'DefaultSchedular', 'DEFAULT_HOME', NULL, 1), (3, 'approval', 'WIDGET_TAB', NULL, 1), (4, 'announcement', 'WIDGET_TAB', NULL, 1),
 (5, 'Intranet', 'WEBTAB', 'Company intranet', 2), (6, 'Helpdesk Overview', 'DASHBOARD', 'Requests at a glance', 2),
 (7, 'Hardware Team', 'DASHBOARD', NULL, 2), (8, 'Department Portal', 'WEBTAB', NULL, 2), (9, 'My Queue', 'CUSTOM_HOME', NULL, 3), (10, 'Alice Board', 'DASHBOARD', NULL, 4);
INSERT INTO ManagerialDashboardDetails (DVDID, VIEWOPTION, WIDGETINFO) VALUES (1, 6, '{"diminfo":{}}'), (2, 6, '{"diminfo":{}}'), (3, 3, '{"diminfo":{}}'),
 (4, 3, '{"diminfo":{}}'), (5, 3, '{"diminfo":{"urlinfo":{"ExtUrlInfo":{"1":{"type":"URL","url":"http://intranet.local/"}}}}}'),
 (6, 3, '{"diminfo":{"1":{"x":0,"y":0,"w":6,"h":4},"2":{"x":6,"y":0,"w":6,"h":4}}}'), (7, 4, '{"diminfo":{}}'), (8, 4, '{"diminfo":{}}'), (9, 1, '{"diminfo":{}}'), (10, 1, '{"diminfo":{}}');
INSERT INTO DashboardViewToUserMapping (MAPPINGID, DVDID, REFERENCE_TABLE, REFERENCE_ID) VALUES (1, 7, 'SUPPORTGROUP', 1), (2, 8, 'ORGROLE', 2);
INSERT INTO DashboardViewReports (REPORTMAPPINGID, DVDID, REPORTNAME, MODULE, GROUPBY, CHARTTYPE) VALUES (1, 6, 'Requests by site', 'Request', 'SITEID', 'bar'),
 (2, 6, 'Requests by SLA', 'Request', 'SLAID', 'table'), (3, 7, 'Problems', 'Problem', 'TITLE', 'pie'), (4, 10, 'Tasks', 'Task', 'TITLE', 'bar');
-- Mail into requests (issue 13): bob's e-mail address, and the mail-fetch schedule, every minute (it does nothing
-- while the settings name no mail server).
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (5, 'bob@example.com');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (5, 5);
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (13, 'MailFetchingTemplate', 'com.calvodex.servicedesk.tasks.MailFetchTask');
INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_TIME, REPEAT_SECONDS, ADMIN_STATUS) VALUES (13, 13, 0, 60, 3);

-- List views. Assets: a printer (1) and laptops (2 London, 3 without a site, 4 trashed) under the Asset template, and
-- the VPN service (10); bob owns laptop 2, the IT department (alice's) laptop 3. Changes 1 (open) and 2 (completed)
-- concern the printer, 3 (open) and 4 (canceled) the VPN. Request 1 (open, requester replied 3 times, notes) and
-- request 2 (resolved, also of the VPN service) concern the printer; archived requests 100 (printer) and 101 (VPN).
INSERT INTO ProductType (PRODUCTTYPEID, DISPLAYNAME, INTERNALNAME, PARENTID, ISTEMPLATE) VALUES (1, 'Asset', 'Asset', NULL, TRUE), (2, 'Printer', 'Printer', 1, FALSE), (3, 'Laptop', 'Laptop', 1, FALSE), (4, 'IT Service', 'IT Service', NULL, TRUE), (5, 'Business Service', 'Business Service', NULL, TRUE);
INSERT INTO CIType (CITYPEID, TYPENAME, PARENTTYPEID) VALUES (1, 'Hardware', NULL), (2, 'Printer', 1), (3, 'Computer', 1), (4, 'Service', NULL);
INSERT INTO CI (CIID, CINAME, CITYPEID, SITEID) VALUES (1, 'PRN-CHN-01', 2, 1), (2, 'LAP-LDN-07', 3, 2), (3, 'LAP-SPARE-03', 3, NULL), (4, 'LAP-OLD-02', 3, 1), (10, 'VPN', 4, 1);
INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (1, 'LaserJet 400'), (2, 'ThinkPad T14');
INSERT INTO Resources (RESOURCEID, RESOURCENAME, CIID, ENTITY_ID, COMPONENTID, SERIALNO, SITEID, ISTRASHED) VALUES (1, 'PRN-CHN-01', 1, 2, 1, 'SN100', 1, FALSE),
 (2, 'LAP-LDN-07', 2, 3, 2, 'SN200', 2, FALSE), (3, 'LAP-SPARE-03', 3, 3, 2, 'SN300', NULL, FALSE), (4, 'LAP-OLD-02', 4, 3, 2, 'SN400', 1, TRUE), (10, 'VPN', 10, 4, NULL, NULL, 1, FALSE);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'Finance', 2), (2, 'IT', 1);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (5, 1), (4, 2);
INSERT INTO ResourceOwner (RESOURCEOWNERID, RESOURCEID, USERID, DEPTID) VALUES (1, 2, 5, 1), (2, 3, NULL, 2);
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'Chennai'), (2, 'London'), (3, 'Annex');
INSERT INTO ServiceDefinition (SERVICEID, NAME) VALUES (10, 'VPN');
INSERT INTO ResourceService (SERVICEID, RESOURCEID) VALUES (10, 10);
INSERT INTO ChangeStage (STAGEID, NAME) VALUES (1, 'Submission'), (2, 'Close');
INSERT INTO ChangeStatus (STATUSID, STAGEID, STATUSNAME) VALUES (1, 1, 'Requested'), (2, 2, 'Completed'), (3, 2, 'Canceled');
INSERT INTO ChangeDetails (CHANGEID, TITLE, INITIATORID, WFSTATUSID, TEMPLATEID) VALUES (1, 'Replace printer drum', 3, 1, 80), (2, 'Move printer to 2nd floor', 4, 2, 80), (3, 'Renew VPN certificate', 2, 1, 80), (4, 'Retire old VPN gateway', 2, 3, 80);
INSERT INTO ChangeToAsset (CHANGEID, ASSETID) VALUES (1, 1), (2, 1);
INSERT INTO ChangeToService (CHANGEID, SERVICEID) VALUES (3, 10), (4, 10);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE), (2, 'Resolved', FALSE), (3, 'Closed', FALSE);
INSERT INTO WorkOrderToAsset (WORKORDERID, ASSETID) VALUES (1, 1), (2, 1);
UPDATE WorkOrder SET SERVICEID = 10 WHERE WORKORDERID = 2;
UPDATE WorkOrderStates SET STATUSID = 2 WHERE WORKORDERID = 2;
UPDATE WorkOrderStates SET NOTIFICATIONSTATUS = 'REQ_REPLY', UNREPLIEDCOUNT = 3, SHOWNOTESTOTECH = TRUE WHERE WORKORDERID = 1;
INSERT INTO ArcWorkOrder (WORKORDERID, TITLE, STATUSNAME, SERVICENAME, SHOWNOTESTOTECH, HELPDESKID) VALUES (100, 'Printer toner smudges', 'Closed', NULL, FALSE, 1), (101, 'VPN outage in 2023', 'Closed', 'VPN', TRUE, 1);
INSERT INTO ArcWorkOrderToAsset (WORKORDERID, ASSETID) VALUES (100, 1);
-- Mobile notifications: new requests pushed to users away from the web, replies always, assignments not pushed.
INSERT INTO NotificationAttributes (NOTIF_ATTR_ID, NOTIFY_TYPE, TITLE) VALUES (1, 'RequestAdd', 'A new request is raised'), (2, 'RequestReply', 'The requester replied'),
 (3, 'task-assign', 'A task is assigned'), (4, 'change-emergency-approve', 'An emergency change awaits approval'), (5, 'RequestAssign', 'A request is assigned to you');
INSERT INTO MobileNotificationConfig (MOBILE_NOT_ID, NOTIF_ATTR_ID, ISENABLED, NOTIFYALWAYS) VALUES (1, 1, TRUE, FALSE), (2, 2, TRUE, TRUE), (3, 5, FALSE, FALSE);
-- Surveys (issue 5): four languages; a German translation of survey 1; the survey e-mail; request 50 of bob, closed
-- (status 3); the survey limits; the survey mail task, due when SurveyUtil queues mails, then every five minutes.
INSERT INTO Survey_Language (LANGUAGEID, LANGUAGE, LOCALE) VALUES (1, 'English', 'en_US'), (2, 'Deutsch', 'de_DE'), (3, 'Français', 'fr_FR'), (4, 'Español', 'es_ES');
INSERT INTO Survey_Translation (TRANSLATIONID, SURVEYID, LANGUAGEID, STATUSID, OWNERID) VALUES (1, 1, 2, 1, 2);
INSERT INTO Survey_Question_I18N (QUESMAPPINGID, QUESID, TRANSLATIONID, QUESTION) VALUES (1, 1, 1, 'Wurde Ihr Problem gelöst?'), (2, 2, 1, 'Bewerten Sie den Techniker');
INSERT INTO Survey_Radio_I18N (RADIOMAPPINGID, RADIOID, TRANSLATIONID, RADIOVALUE) VALUES (1, 1, 1, 'Ja'), (2, 2, 1, 'Nein');
INSERT INTO Survey_Email (EMAILID, LANGUAGEID, SUBJECT, DESCRIPTION, CREATEDBY, CREATEDTIME) VALUES (1, 1, 'Your opinion on $SurveyName', 'Please answer our survey: $SurveyLink', 2, 0);
INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME, SITEID, HELPDESKID, REQUESTERID) VALUES (50, 'Keyboard replaced', 1741343400000, 1, 1, 5);
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (50, 3);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Survey', 'UserGroupLimit', '10'), ('Survey', 'UserCapLimit', '1000'), ('SurveyGlobalRules', 'one_survey_per_request', 'true');
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (5, 'SendSurveyMailTemplate', 'com.calvodex.servicedesk.survey.task.SendSurveyMailTask');
INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_TIME, REPEAT_SECONDS, ADMIN_STATUS, USER_OBJECT) VALUES (5, 5, NULL, 300, 3, '{"mode":1}');

-- Chat, telephony and the home page. Chat 1: bob's requester chat with howard, running; chat 2: the Ops channel's chat
-- (howard may post, alice may not); chat 3: a closed chat of bob's. Messages of chat 1: bob's text mentioning howard,
-- howard's attachment, howard joining (action), howard's note; bob's text is pinned. Requester and technician chat on.
INSERT INTO Chat (CHATID, CHATTYPE, ENTITYID, STATUS, MESSAGE, HELPDESKID) VALUES (1, 'requester_chat', NULL, 'Running', 'Printer help', 1), (2, 'channel', 1, 'Running', 'Ops', 1), (3, 'requester_chat', NULL, 'Closed', 'Old question', 1);
INSERT INTO ChatMember (CHATID, USERID, PERMISSIONS) VALUES (1, 5, 'new_message'), (1, 3, 'new_message'), (2, 3, 'new_message'), (2, 4, 'new_message'), (3, 5, 'new_message');
INSERT INTO Channel (CHANNELID, NAME, STATUS) VALUES (1, 'Ops', 'Running');
INSERT INTO ChannelMember (CHANNELID, USERID, ISACTIVE, PERMISSIONS) VALUES (1, 3, TRUE, 'post_message'), (1, 4, TRUE, NULL);
INSERT INTO ChatMessage (MESSAGEID, CHATID, SENDERID, MSGTYPE, MSGTEXT, CHATNOTE, ACTIONS, REPLYTO, MSGTIME) VALUES (1, 1, 5, 'text', 'Hi @[3], my printer jams', NULL, NULL, NULL, 1741343400000),
 (2, 1, 3, 'attachment', NULL, NULL, NULL, NULL, 1741343460000), (3, 1, 3, 'action', NULL, NULL, '{"action":"joined","user":{"id":3}}', NULL, 1741343470000), (4, 1, 3, 'note', NULL, 'Check tray 2', NULL, NULL, 1741343480000);
INSERT INTO ChatAttachment (ATTACHMENTID, MESSAGEID, NAME) VALUES (1, 2, 'jam.png');
INSERT INTO ChatPinnedMessage (PINID, CHATID, MESSAGEID) VALUES (1, 1, 1);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Chat', 'REQUESTER_CHAT', 'true'), ('Chat', 'TECHNICIAN_CHAT', 'true');
-- Telephony on (integration and CTI), PhoneBridge integrated; administrator, howard and alice have phones, bob an SMS
-- number. Call 1: howard called alice about request 1 (1 h 2 min 5 s); call 2: administrator called an outside number.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Integrations', 'Telephony', 'true'), ('Telephony', 'CTI_ENABLED', 'true'), ('ZOHOTELEPHONY', 'isIntegrationFirstTime', 'false'), ('ZOHOTELEPHONY', 'showMarketPlace', 'false');
INSERT INTO Services (SERVICEID, SERVICENAME, USERID, SIPID, EXTENSION) VALUES (1, 'Telephony', 2, 'admin@pbx', '100'), (2, 'Telephony', 3, 'howard@pbx', '101'), (3, 'Telephony', 4, 'alice@pbx', '102'), (4, 'SMS', 5, NULL, '5550199');
INSERT INTO Call_History (CALLID, CALLERID, RECEIVERID, CALLER_NUMBER, RECEIVER_NUMBER, START_TIME, FINISH_TIME, CALL_STATUS, NOTES, ENTITY_ID, HELPDESKID) VALUES
 (1, 3, 4, '101', '102', 1741343400000, 1741347125000, 'Completed', 'Printer issue', 1, 1), (2, 2, NULL, '100', '5550100', 1741343400000, 1741343460000, 'Completed', NULL, NULL, 1);
-- Home page: sam is a sales representative; announcements for everyone and for technicians only.
INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME) VALUES (70, 'Sam', 'Sales');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (70, 70, 'sam');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (70, 70);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (70, 'SDSalesRep');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (70, 70);
INSERT INTO Announcement (ANNOUNCEMENTID, HELPDESKID, TITLE, SHOWTO) VALUES (1, 1, 'Office closed on Friday', 2), (2, 1, 'Technicians meet at noon', 1);

-- Task types, tasks, worklogs, timesheets, workflows, service catalog, support groups and solutions (v3 API).
-- Task type 901 is used by task templates 901 and 902; task 901 of request 1 (owner howard, tag Hardware) waits for
-- task 902. Howard costs 20 an hour.
INSERT INTO TaskTypes (TASKTYPEID, NAME, COLOR, ISACTIVE) VALUES (901, 'Implementation', '#1e90ff', TRUE), (902, 'Review', '#ff8c00', TRUE), (903, 'Testing', '#2e8b57', TRUE);
INSERT INTO TaskTemplateDetails (TEMPLATEID, TITLE, TASKTYPEID) VALUES (901, 'Install software', 901), (902, 'Verify install', 901), (903, 'Code review', 902), (904, 'Run tests', 903);
INSERT INTO TaskDetails (TASKID, TITLE, HELPDESKID, DESCRIPTION, MODULE, WORKORDERID, PROBLEMID, OWNERID, TASKTYPEID, ESTIMATEDEFFORT, TASKINDEX) VALUES
 (901, 'Swap disk', 1, '<p>Replace the <b>failing</b> disk of the file server</p>', 'request', 1, 1, 3, 901, '{"days":1,"hours":2,"minutes":30}', 1),
 (902, 'Order disk', 1, 'Order a 4 TB disk', 'request', 1, NULL, 4, NULL, '{"days":0,"hours":4,"minutes":0}', 2);
INSERT INTO TaskDependency (TASKID, DEPENDSON) VALUES (901, 902);
INSERT INTO Tags (TAGID, NAME, COLOR) VALUES (901, 'Hardware', '#ff0000');
INSERT INTO TaskDetails_Tags (TASKID, TAGID) VALUES (901, 901);
UPDATE SDUser SET COSTPERHOUR = 20 WHERE USERID = 3;
INSERT INTO WorkLog (WORKLOGID, TASKID, WORKORDERID, OWNERID, DESCRIPTION, STARTTIME, TIMESPENT, OTHERCOST, OWNERCOST, TOTALCOST) VALUES
 (901, 901, NULL, 3, 'Removed the old disk and fitted the new one', 1741300000000, 3600000, 5, 20, 25),
 (902, NULL, 2, 4, 'Checked the VPN logs', 1741300000000, 1800000, 0, 0, 0);
-- Timesheets: 901 and 902 of howard (submitted, unsubmitted), 903 of alice (rejected); the administrator approves.
INSERT INTO Timesheet (TIMESHEETID, TECHNICIANID, APPROVERID, STATUSID, STARTDATE, ENDDATE) VALUES (901, 3, 2, 2, 1741000000000, 1742000000000),
 (902, 3, 2, 1, 1741000000000, 1742000000000), (903, 4, 2, 4, 1741000000000, 1742000000000);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Timesheet', 'add_worklog_after_timesheet_approval', 'true'), ('ServiceCatalog', 'REORDER_ENABLED', 'true');
INSERT INTO Workflow (WORKFLOWID, NAME, MODULE, STATEMENTS, CONNECTORS) VALUES (901, 'Request triage', 'request',
 '[{"id":1,"type":"start"},{"id":2,"type":"decision"},{"id":3,"type":"action"},{"id":4,"type":"end"}]',
 '[{"source":{"statement_id":1,"source_port":0},"target":{"statement_id":2,"target_port":0}},{"source":{"statement_id":2,"source_port":1},"target":{"statement_id":4,"target_port":0}}]');
-- Service catalog: Access (icon), Hardware requests (used by the active template Broken laptop), Retired services
-- (only an inactive template); Desktop Support (site London) owns the Access templates' mapping and an OLA of SLA 2.
INSERT INTO Media (MEDIAID, CONTENTURL) VALUES (901, '/custom/images/access.svg'), (902, '/custom/images/no-image-icon.svg');
INSERT INTO ServiceDefinition (SERVICEID, NAME, DESCRIPTION, ICONID) VALUES (901, 'Access', 'Accounts and permissions', 901), (902, 'Hardware requests', NULL, 902), (903, 'Retired services', NULL, NULL);
INSERT INTO ServiceDefinitionSort (SERVICEID, SORTINDEX) VALUES (901, 1), (902, 2), (903, 3);
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, DESCRIPTION, PARENT_SERVICE, IS_CATALOG_TEMPLATE, ICONID, STATUS, SORTINDEX) VALUES
 (901, 'New account', 'Create a user account', 901, TRUE, 901, 'ACTIVE', 1), (902, 'Broken laptop', NULL, 902, FALSE, NULL, 'ACTIVE', 2),
 (903, 'Old access form', NULL, 901, TRUE, NULL, 'INACTIVE', 3), (904, 'Fax line', NULL, 903, TRUE, NULL, 'INACTIVE', 4);
INSERT INTO Form_Customizer (TEMPLATEID, FIELD_NAME, MANDATORY) VALUES (901, 'requester_name', TRUE), (901, 'title', TRUE), (901, 'configuration_items', FALSE), (902, 'description', TRUE);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, HELPDESKID, SITEID) VALUES (901, 'Desktop Support', 1, 2), (902, 'Print Room', 1, NULL);
INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (901, 3), (901, 4), (902, 3);
INSERT INTO Chat (CHATID, CHATTYPE, ENTITYID, STATUS, HELPDESKID) VALUES (901, 'support_group_chat', 901, 'Running', 1), (902, 'support_group_chat', 902, 'Running', 1);
INSERT INTO ChatMember (CHATID, USERID, PERMISSIONS) VALUES (901, 3, 'new_message'), (901, 4, 'new_message'), (902, 3, 'new_message');
INSERT INTO OLADefinition (OLAID, SLAID, QUEUEID, DUEBYDAYS, DUEBYHOURS, DUEBYMINUTES, GROUPNAME) VALUES (901, 2, 901, 0, 4, 0, 'Desktop Support'), (902, 2, 902, 0, 4, 0, 'Print Room');
INSERT INTO TemplateGroupMapping (TEMPLATEID, GROUPNAME) VALUES (901, 'Desktop Support'), (902, 'Print Room');
-- Solutions: topic Networking holds solution 901 (rated by howard and alice); space template 901.
INSERT INTO SolutionTopic (TOPICID, NAME, SOLUTIONCOUNT) VALUES (901, 'Networking', 1), (902, 'Printing', 0);
INSERT INTO Solution (SOLUTIONID, TITLE, DESCRIPTION, TOPICID, STATUS, CREATEDBY) VALUES (901, 'Reset the VPN client', 'Reinstall the client profile', 901, 'Unapproved', 3);
INSERT INTO SolutionLikes (SOLUTIONID, USERID) VALUES (901, 3), (901, 4);
INSERT INTO SpaceTemplate (TEMPLATEID, NAME, DESCRIPTION) VALUES (901, 'Meeting room', 'A bookable room');

-- Migration to the cloud instance (optood), records created within 1000-2000 unless said: UDF definitions of purchase
-- orders, requests (1526 of the resources group is not migrated), changes (the formula 1529 is not migrated), releases
-- and assets (1536 and 1537 are not migrated); workstation 1501 (a virtual machine) used by asset 1502, with its cost
-- (the purchase cost is not migrated), depreciation and attachment; workstation 1504 has no hardware details; software 1503 is not migrated. Attachments of a
-- maintenance task (the second passes the size cap) and of a release's rollout plan; task templates alone and under a
-- request, a project and a milestone template; release links to a change and a project, one with release 1562
-- created later; product prices (1553, of software, is not migrated). The schedule migrates (as the administrator)
-- at start and re-sends failed records every minute.
INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (1, 'Asset'), (2, 'Request');
INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, FIELD_TYPE, COLUMNDESC, DEFAULT_VALUE, FIXED_LENGTH, IS_PII, IS_UDF, CATEGORY_ID, REFERENCE_ENTITY_ID, REFERENCE_ENTITY, FIELD_GROUP, ADDITIONAL_ATTRIBUTES, HELPDESKID) VALUES
 (1521, 'PurchaseOrder_Fields', 'UDF_DOUBLE1', 'Freight', 'udf_double_1521', 'Decimal', NULL, NULL, -1, FALSE, TRUE, NULL, NULL, NULL, NULL, '{"operation":"ADD","precision":"2"}', 1),
 (1522, 'Request_Fields', 'UDF_CHAR1', 'Building', 'udf_pick_1522', 'Pick List', 'Where <it> is', 'Main', -1, TRUE, TRUE, 2, NULL, NULL, NULL, NULL, 1),
 (1523, 'Request_Fields', 'UDF_LONG1', 'Linked Asset', 'udf_pick_1523', 'Pick List', NULL, NULL, -1, FALSE, TRUE, 2, 1, '{"name":"asset_asset","display_name":"Asset"}', NULL, NULL, 1),
 (1524, 'Request_Fields', 'UDF_CHAR2', 'Floor', 'udf_sline_1524', 'Single Line', NULL, NULL, 100, FALSE, TRUE, 2, NULL, NULL, NULL, '{"placeholder":"2F"}', 1),
 (1525, 'Request_Fields', 'UDF_LONG2', 'Weight', 'udf_long_1525', 'Numeric', NULL, NULL, 3, FALSE, TRUE, 2, NULL, NULL, NULL, '{"unit":"kg"}', 1),
 (1526, 'Request_Fields', 'UDF_CHAR3', 'Rack', 'udf_sline_1526', 'Single Line', NULL, NULL, -1, FALSE, TRUE, 2, NULL, NULL, 'resources', NULL, 1),
 (1527, 'Change_Fields', 'UDF_CHAR1', 'Risk', 'udf_pick_1527', 'Radio', 'Risk level', 'Low', -1, FALSE, TRUE, NULL, NULL, NULL, NULL, NULL, 1),
 (1528, 'Change_Fields', 'UDF_LONG1', 'Hours', 'udf_long_1528', 'Numeric', NULL, NULL, 2, FALSE, TRUE, NULL, NULL, NULL, NULL, NULL, 1),
 (1529, 'Change_Fields', 'UDF_CHAR2', 'Score', 'udf_char_1529', 'Formula', NULL, NULL, -1, FALSE, TRUE, NULL, NULL, NULL, NULL, NULL, 1),
 (1530, 'ReleaseAdditionalFields', 'UDF_DATE1', 'Go Live', 'udf_date_1530', 'Date/Time', NULL, '1700000000000', -1, TRUE, TRUE, NULL, NULL, NULL, NULL, NULL, 1),
 (1531, 'ReleaseMultiSelectFields', 'UDF_CHAR1', 'Teams', 'udf_multi_1531', 'CheckBox', NULL, NULL, -1, FALSE, TRUE, NULL, NULL, NULL, NULL, NULL, 1),
 (1532, 'AssetAdditionalFields', 'UDF_CHAR1', 'Serial Label', 'udf_sline_1532', 'Single Line', NULL, NULL, 50, FALSE, TRUE, 1, NULL, NULL, NULL, NULL, 1),
 (1533, 'AssetAdditionalFields', 'UDF_LONG1', 'Cost Center', 'udf_pick_1533', 'Pick List', NULL, NULL, -1, FALSE, TRUE, 1, 1, '{"name":"asset_option","display_name":"Asset Option"}', NULL, NULL, 1),
 (1534, 'AssetAdditionalFields', 'UDF_LONG2', 'Impact', 'udf_pick_1534', 'Pick List', NULL, 'High', -1, FALSE, TRUE, 1, 2, '{"name":"impact","display_name":"Impact"}', NULL, '{"x":1}', 1),
 (1535, 'AssetAdditionalFields', 'UDF_DOUBLE1', 'Depreciation Rate', 'udf_double_1535', 'Percentage', NULL, NULL, -1, FALSE, TRUE, 1, NULL, NULL, NULL, NULL, 1),
 (1536, 'AssetAdditionalFields', 'UDF_CHAR3', 'Colours', 'udf_multi_1536', 'MultiSelect', NULL, NULL, -1, FALSE, TRUE, 1, 3, '{"name":"colour"}', NULL, NULL, 1),
 (1537, 'AssetAdditionalFields', 'UDF_CHAR2', 'Notes', 'udf_sline_1537', 'Single Line', NULL, NULL, -1, FALSE, TRUE, 1, NULL, NULL, NULL, NULL, 1),
 (1538, 'AssetAdditionalFields', 'UDF_LONG3', 'Custodian', 'udf_pick_1538', 'Pick List', NULL, NULL, -1, FALSE, TRUE, 1, 4, '{"name":"technician","display_name":"Technician"}', NULL, NULL, 1);
INSERT INTO UDF_PickListValues (PICKLISTID, COLUMNALIASESID, OPTIONVALUE, ISDELETED, TABLENAME, COLUMNNAME, "VALUE", VALUE_INDEX, IS_DELETED) VALUES
 (1521, 1522, 'Main', FALSE, NULL, NULL, NULL, NULL, FALSE), (1522, 1522, 'Annex, "B"', FALSE, NULL, NULL, NULL, NULL, FALSE), (1523, 1522, 'Old', TRUE, NULL, NULL, NULL, NULL, FALSE),
 (1524, 1527, 'Low', FALSE, 'Change_Fields', 'UDF_CHAR1', 'Low', 2, FALSE), (1525, 1527, 'High', FALSE, 'Change_Fields', 'UDF_CHAR1', 'High', 1, FALSE),
 (1526, 1527, 'Gone', TRUE, 'Change_Fields', 'UDF_CHAR1', 'Gone', 3, TRUE), (1527, 1531, 'Ops', FALSE, NULL, NULL, NULL, NULL, FALSE), (1528, 1531, 'Dev', FALSE, NULL, NULL, NULL, NULL, FALSE);
INSERT INTO EntityFieldMapping (FIELD_ID, ENTITY_ID) VALUES (1532, 1522), (1533, 1521), (1533, 1522), (1534, 1522), (1535, 1522), (1536, 1522), (1538, 1522);
INSERT INTO ProductType (PRODUCTTYPEID, DISPLAYNAME, INTERNALNAME, PARENTID, ISTEMPLATE, API_NAME) VALUES (1520, 'User', 'User', NULL, TRUE, 'user'),
 (1521, 'Computer', 'Computer', 1, FALSE, 'asset_computer'), (1522, 'Workstation', 'Workstation', 1521, FALSE, 'asset_workstation');
UPDATE ProductType SET API_NAME = 'asset_asset' WHERE PRODUCTTYPEID = 1;
INSERT INTO ComponentType (COMPONENTTYPEID, INTERNALNAME) VALUES (1, 'Workstation'), (2, 'Software');
INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (1501, 'OptiPlex 7010', 1), (1502, 'Office Suite', 2);
INSERT INTO AssetOption (OPTIONID, NAME) VALUES (1, 'Gold, Tier');
INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, COMPONENTID, CREATEDTIME, SERIALNO, ASSETTAG, USERID, DEPARTMENT, PURCHASE_ORDER, ACQUISITIONDATE, EXPIRYDATE, WARRANTYEXPIRY, VM_HOST, PHYSICAL_MEMORY, NETWORK_ADAPTERS, MONITORS, HARD_DISKS, MEMORY_MODULES, OPERATING_SYSTEM, UDF_CHAR1, UDF_LONG1, UDF_CHAR2) VALUES
 (1501, 'WS <Finance> 01', 1522, 1501, 1100, 'ST-9', 'TAG-1', 3, 'IT', '{"id":77}', 1600000000000, 1800000000000, 1900000000000, 'esx-01', '{"base_value":8192,"display_value":"8 GB"}',
  '[{"id":1,"ip_address":"10.0.0.5,10.0.0.6","is_dhcp":true},{"id":2,"ip_address":"-","is_dhcp":false}]', '[{"id":3,"resolution":"1920x1080","size":"24"}]',
  '[{"id":4,"capacity":null,"serial_number":"HD1"}]', '[{"id":5,"capacity":{"base_value":4096}}]', '[]', 'SN <1>', 1, 'note'),
 (1504, 'WS 02', 1522, 1501, 1400, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, COMPONENTID, CREATEDTIME, USERID, DEPARTMENT, ACQUISITIONDATE, EXPIRYDATE, USED_BY_ASSET, DEPRECIATIONID, DEPRECIATION_DETAIL) VALUES
 (1502, 'Dock 4', 1, NULL, 1200, 4, 'IT', 1700000000000, 1600000000000, '{"id":1501,"module":{"id":1522,"display_name":"Workstation"}}', 1, '{"id":9,"method":"Straight Line","useful_life":5}'),
 (1503, 'Office 2021', 1, 1502, 1300, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO VMHosts (VMHOSTID, WORKSTATIONID) VALUES (1, 1501);
INSERT INTO CostFactor (COSTFACTORID, NAME) VALUES (1, 'Purchase Cost'), (2, 'Maintenance');
INSERT INTO ResourceCost (RESOURCECOSTID, RESOURCEID, RESOURCECOSTFACTORID, COST, DESCRIPTION) VALUES (1511, 1501, 1, 900, 'Bought'), (1512, 1501, 2, 120, 'Yearly care');
INSERT INTO PMTask (PMTASKID, TITLE) VALUES (1591, 'Quarterly UPS check');
INSERT INTO ReleaseDetails (RELEASEID, TITLE, CREATEDTIME) VALUES (1561, 'Spring rollout', 1000), (1562, 'Autumn rollout', 5000);
INSERT INTO ReleaseDescField (FIELDID, RELEASEID, NAME) VALUES (1592, 1561, 'Rollout Plan');
INSERT INTO EntityAttachment (ATTACHMENTID, ENTITY, ENTITYID, NAME, MODULE, ATTACHMENTSIZE, ATTACHEDBY, ATTACHEDTIME, AUTHENTICATIONID, DESCRIPTION) VALUES
 (1581, 'asset_asset', 1501, 'invoice.pdf', 'Asset Details', 1000, 2, 1100, 71, NULL), (1582, 'request_maintenance', 1591, 'ups.log', 'General', 30000000, 3, 1200, 72, 'Readings'),
 (1583, 'request_maintenance', 1591, 'ups.mp4', 'General', 20000000, 3, 1200, 73, NULL), (1584, 'release_descriptive_field', 1592, 'plan.docx', 'General', 500, 2, 1300, 74, NULL);
INSERT INTO TaskTemplateDetails (TEMPLATEID, NAME, TITLE, TASKTYPEID, CREATEDTIME, ESTIMATED_EFFORT, GROUPINFO, ASSOCIATED_ENTITY, MODULE, OWNERID) VALUES
 (1601, 'Image <laptop>', 'Install image', NULL, 1400, '{"hours":2,"minutes":30,"days":0}', '{"id":1,"name":"Hardware","site":{"id":1}}', 'request', 'request', 3),
 (1602, 'Order cables', 'Order', NULL, 1500, '{"hours":1,"minutes":0,"days":0}', '{"id":2,"name":"Network","site":{"id":2}}', 'project', 'project', 3);
INSERT INTO RequestTemplateTask (MAPPINGID, TEMPLATEID, TASKTEMPLATEID, HAS_PROPERTIES, REQUEST_PROPERTIES) VALUES
 (1611, 1621, 1601, TRUE, '{"system_fields":[{"name":"subject"},{"name":"priority"}],"request_udf_fields":[{"display_name":"Floor"}]}');
INSERT INTO ProjectTemplateTask (MAPPINGID, TEMPLATEID, TASKTEMPLATEID) VALUES (1612, 1622, 1602);
INSERT INTO MilestoneTemplateTask (MAPPINGID, MILESTONEID, TASKTEMPLATEID) VALUES (1613, 1623, 1602);
INSERT INTO ChangeDetails (CHANGEID, TITLE, CREATEDTIME) VALUES (1563, 'Upgrade switches', 1500);
INSERT INTO ProjectDetails (PROJECTID, TITLE, CREATEDTIME) VALUES (1564, 'Office move', 1500);
INSERT INTO ReleaseToChanges (ASSOCIATIONID, RELEASEID, CHANGEID, INITIATED_BY) VALUES (1571, 1561, 1563, 'release'), (1572, 1562, 1563, 'release');
INSERT INTO ReleaseToProjects (ASSOCIATIONID, RELEASEID, PROJECTID, INITIATED_BY) VALUES (1573, 1561, 1564, 'project');
INSERT INTO ProductVendor (PRODUCTVENDORID, COMPONENTID, VENDORID, PRICE, TAX_RATE) VALUES (1541, 1501, 1, 950, 150), (1542, 1501, 2, 940, 100), (1543, 1501, 3, 930, 10),
 (1544, 1501, 4, 920, 10), (1545, 1501, 5, 910, 10), (1546, 1501, 6, 900, 10), (1547, 1501, 7, 890, 10), (1548, 1501, 8, 880, 10), (1549, 1501, 9, 870, 10),
 (1550, 1501, 10, 860, 10), (1551, 1501, 11, 850, 10), (1552, 1501, 12, 840, 10), (1553, 1502, 1, 300, 10);
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (15, 'OPtoODMigrationTemplate', 'com.calvodex.servicedesk.tasks.OPtoODMigrationTask');
INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_TIME, REPEAT_SECONDS, ADMIN_STATUS, USER_OBJECT) VALUES (15, 15, 0, 60, 3, '{"start_time":0,"user_id":2}');

-- Problems, changes, releases (issue 8). Roles of problem, change and release work; chris (80) a technician who
-- may view and change problems and changes and configure assets; mia (81) a change and release manager.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (80, 'ViewChanges'), (81, 'ModifyChanges'), (82, 'ViewProblems'), (83, 'ModifyProblems'), (84, 'ViewInventoryWS'), (85, 'SDReleaseManager');
INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME) VALUES (80, 'Chris', 'Change'), (81, 'Mia', 'Manager');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (80, 80, 'chris'), (81, 81, 'mia');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (80, 80), (81, 81);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (80, 4), (80, 80), (80, 81), (80, 82), (80, 83), (80, 84), (81, 4), (81, 5), (81, 80), (81, 85);
INSERT INTO SDUser (USERID, STATUS) VALUES (80, 'ACTIVE'), (81, 'ACTIVE');
INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (80, 1, 'ACTIVE'), (81, 1, 'ACTIVE');
INSERT INTO TechSiteMapping (TECHNICIANID, SITEID) VALUES (80, 1), (81, 1), (81, 2);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (80, 'chris@example.com'), (81, 'mia@example.com');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (80, 80), (81, 81);
-- Problem 80 of chris in Chennai, with a symptom, two incidents (requests 80 and 81 of mia, owned by chris), an asset
-- and an asset id without asset; its template 80 shows the CI field, template 81 does not.
INSERT INTO ProblemTemplate (TEMPLATEID, TEMPLATENAME, LAYOUTS, DEFAULTS) VALUES
 (80, 'Outage', '[{"name":"default","sections":[{"name":"Details","column_count":"2","fields":[{"name":"title"},{"name":"technician"},{"name":"associated_asset"},{"name":"configuration_items"}]}]}]', '{"priority":"High","configuration_items":[1]}'),
 (81, 'Plain', '[{"name":"default","sections":[{"name":"Details","column_count":"1","fields":[{"name":"title"}]}]}]', '{}');
INSERT INTO Problem (PROBLEMID, TITLE, DESCRIPTION, OWNERID, ORIGINATORID, SITEID, TEMPLATEID, HELPDESKID) VALUES (80, 'Mail server slow', 'Mails take minutes', 80, 81, 1, 80, 1);
INSERT INTO Symptom (SYMPTOMID, PROBLEMID, TITLE) VALUES (80, 80, 'Slow logins');
INSERT INTO ProblemToQueue (PROBLEMID, QUEUEID) VALUES (80, 1);
INSERT INTO ProblemToAsset (PROBLEMID, ASSETID) VALUES (80, 1), (80, 999);
INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME, SITEID, REQUESTERID, HASPROBLEM, HELPDESKID) VALUES (80, 'Mail slow', 0, 1, 81, TRUE, 1), (81, 'Cannot send mail', 0, 1, 81, TRUE, 1);
INSERT INTO WorkOrderStates (WORKORDERID, OWNERID) VALUES (80, 80), (81, 80);
INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (80, 80), (80, 81);
INSERT INTO NotificationContent (NOTIFYTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
 ('IncidentDetached', TRUE, 'Requests $Incidents detached from problem $ProblemID', '$IncidentsCount request(s) left $Title. $Link'),
 ('PR_NOT_TECH', TRUE, 'Problem $ProblemID: $Title', 'Problem $Title owned by $Owner. $Link'),
 ('PR_NOT_REQ', TRUE, 'Your request is part of problem $ProblemID', 'We work on $Title.'),
 ('PR_NOT_GNRL', TRUE, 'About problem $ProblemID', '$Title'),
 ('Notify_Project_onChange_Deletion', TRUE, 'Change $ChangeID was moved to trash', 'Project $Title started change $ChangeID.');
INSERT INTO WorkflowRule (RULEID, MODULE, EVENT, CRITERIAFIELD, CRITERIAVALUE, ACTIONFIELD, ACTIONVALUE) VALUES (80, 'problem', 'CREATE', 'site', '1', 'priority', 'High');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Modules', 'Assets', 'true'), ('Modules', 'CMDBModule', 'true'), ('Modules', 'Sites', 'true');
-- Change 80 of chris (stage Submission, manager mia, template 80, asset 1) started project 80 and project 81 started
-- it; release 80 carries it. Change 82, like it, has a reminder (schedule 80) and a task with a reminder (schedule 81),
-- both enabled and not due. Change 81 is in stage Close. Template 80 shows its fields in the Submission stage, UDF "Reason"
-- (default "Planned"); template 81 is an emergency template without the CI field.
INSERT INTO ChangeTemplate (TEMPLATEID, TEMPLATENAME, IS_EMERGENCY, CHANGEDEFAULTS, UDF_FIELDS) VALUES (80, 'Standard', FALSE, '{"title":"Standard change"}', '{"udf_char1":null}'), (81, 'Emergency', TRUE, NULL, NULL);
INSERT INTO CT_FieldChar (FIELDID, TEMPLATEID, STAGENAME, FIELD_NAME, FIELD_INDEX) VALUES (80, 80, 'Submission', 'title', 1), (81, 80, 'Submission', 'site', 2), (82, 80, 'Submission', 'assets', 3),
 (83, 80, 'Submission', 'change_manager', 4), (84, 80, 'Submission', 'ci', 5), (85, 80, 'Submission', 'udf_char1', 6), (86, 81, 'Submission', 'ci', -1);
INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, FIELDTYPE, HELPDESKID, DEFAULTVALUE) VALUES (80, 'ChangeTemplate', 'UDF_CHAR1', 'Reason', 'udf_char1', 'String', 1, 'Planned');
INSERT INTO ChangeDetails (CHANGEID, TITLE, INITIATORID, WFSTATUSID, OWNERID, CHANGEMANAGERID, TEMPLATEID, SITEID) VALUES (80, 'Upgrade mail server', 80, 1, 80, 81, 80, 1), (81, 'Old change', 80, 2, 80, 81, 80, 1), (82, 'Patch mail gateway', 80, 1, 80, 81, 80, 1);
INSERT INTO ChangeToAsset (CHANGEID, ASSETID) VALUES (80, 1), (82, 1);
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (80, 'ChangeReminderTemplate', 'com.calvodex.servicedesk.tasks.ChangeReminderTask');
INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_TIME, REPEAT_SECONDS, ADMIN_STATUS) VALUES (80, 80, NULL, NULL, 3), (81, 80, NULL, NULL, 3);
INSERT INTO TaskTable (TASKID, TITLE) VALUES (80, 'Remind the CAB');
INSERT INTO ChangeDetailsToTaskTable (CHANGEID, TASKID) VALUES (82, 80);
INSERT INTO TaskScheduleReminder (TASKID, INSTANCE_ID) VALUES (80, 80);
INSERT INTO TaskDetails (TASKID, TITLE, HELPDESKID, STATUS, OWNERID, SITEID) VALUES (80, 'Back up mailboxes', 1, 'Open', 80, 1), (81, 'Deploy release', 1, 'Open', 80, 1);
INSERT INTO ChangeToTaskDetails (CHANGEID, TASKID) VALUES (82, 80);
INSERT INTO TaskDetailsReminder (TASKID, INSTANCE_ID) VALUES (80, 81);
INSERT INTO ChangeDowntime (DOWNTIMEID, CHANGEID, ACTUAL_START_TIME, ACTUAL_END_TIME) VALUES (80, 80, 1741343400000, 1741348830000);
INSERT INTO Project (PROJECTID, TITLE, STATUS, OWNERID) VALUES (80, 'Mail migration', 'Open', 80), (81, 'Datacenter move', 'Open', 81), (82, 'Spam filter', 'Open', 80);
INSERT INTO ChangeToProject (MAPPINGID, CHANGEID, PROJECTID, INITIATED_BY) VALUES (80, 80, 80, 'change'), (81, 80, 81, 'project');
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, CHANGEMANAGERID) VALUES (80, 'Software', 81), (81, 'Hardware', NULL);
INSERT INTO SubCategoryDefinition (SUBCATEGORYID, CATEGORYID, NAME) VALUES (80, 80, 'Mail'), (81, 81, 'Printers');
INSERT INTO ItemDefinition (ITEMID, SUBCATEGORYID, NAME) VALUES (80, 80, 'Exchange'), (81, 81, 'Toner');
-- Release 80 (Submission stage, CI 1, a task of chris in Chennai); release template 80 fills priority and category.
INSERT INTO ReleaseTemplate (TEMPLATEID, TEMPLATENAME, LAYOUT, DEFAULTS) VALUES (80, 'Standard release', '{"submission":["priority","category","title"]}', '{"priority":"Normal","category":{"id":80},"title":"Unnamed"}');
INSERT INTO ReleaseDetails (RELEASEID, TITLE, DESCRIPTION, TEMPLATEID, SITEID, CATEGORYID, CIS) VALUES (80, 'Mail release', 'Roll out the new mail server', 80, 1, 80, '[1]');
INSERT INTO ReleaseToChange (MAPPINGID, CHANGEID, RELEASEID) VALUES (80, 80, 80);
INSERT INTO ReleaseToTask (RELEASEID, TASKID) VALUES (80, 81);
-- Request parsing and solution search (issue 14): technician tina (tina@example.com) holding the request roles mail commands
-- need; priorities, modes, Cancelled and On Hold statuses; requests 140-142 of portal 1 that the parser is trained on; the
-- request parser (off until enabled) and its actions; the AI modules and training jobs; solutions 140-143 (140 and 141
-- approved and public); the templates of the parser start-up (AIParserInitTask), the solution vectors
-- (ZiaSolVecSearchTask) and the training (AITrainingTask), which the start-up and the training jobs schedule.
INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME) VALUES (140, 'Tina', 'Parser');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (140, 140, 'tina');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (140, 140);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (140, 'CreateRequests'), (141, 'ModifyRequests'), (142, 'ClosingRequest'), (143, 'AddingRequestTasks'), (144, 'ModifyResolution'), (145, 'AssigningTechnician'), (146, 'CancelRequest'), (147, 'ResolvingRequest'), (148, 'ShareRequest');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (140, 4), (140, 140), (140, 141), (140, 142), (140, 143), (140, 144), (140, 145), (140, 146), (140, 147), (140, 148);
INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (140, 1, 'ACTIVE');
INSERT INTO SDUser (USERID, STATUS) VALUES (140, 'ACTIVE');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Request_GETALL_fields_required', 'request_max_limit', '10');
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (140, 'tina@example.com');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (140, 140);
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME) VALUES (140, 'Low'), (141, 'Normal'), (142, 'High');
INSERT INTO ModeDefinition (MODEID, MODENAME, INTERNALNAME) VALUES (140, 'E-Mail', 'E-Mail'), (141, 'Phone Call', 'Phone Call'), (142, 'Web Form', 'Web Form');
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING, STOPTIMER) VALUES (140, 'Cancelled', FALSE, FALSE), (141, 'On Hold', TRUE, TRUE);
INSERT INTO ReminderStatus (STATUSID, STATUSNAME) VALUES (1, 'Open'), (2, 'Completed');
INSERT INTO WorkOrder (WORKORDERID, TITLE, DESCRIPTION, CREATEDTIME, HELPDESKID, REQUESTERID, PRIORITYID, MODEID) VALUES (140, 'Printer out of toner', 'The second floor printer is out of toner.', 1741343400000, 1, 5, 142, 140),
  (141, 'Outlook keeps crashing', 'Outlook closes when it starts.', 1741343500000, 1, 5, 141, 141), (142, 'Laptop for a new joiner', 'A laptop for the new designer.', 1741343600000, 1, 140, 140, 142);
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, OWNERID) VALUES (140, 1, 3), (141, 1, 140), (142, 1, 4);
INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID) VALUES (140, 1), (141, 2);
INSERT INTO ZIA_PARSER (ID, MODULE, HELPDESKID, ENABLED, SUBJECT, EXCLUDED_FIELDS, EXCLUDED_ACTIONS, APPEND_PARSER_INFO, PARSER_INFO, SEND_ACKNOWLEDGE) VALUES (140, 'request', 1, FALSE, '', '', '', 'all', 'Reply with commands, e.g.:
  Add notes as "..."
  Close the request', TRUE);
INSERT INTO ZIA_PARSER_ACTION (ID, PARSERID, ACTIONNAME, ACTIONKEY, ACTION_NOTIFICATION_KEY, ALLOWS_MORE_THAN_ONE, ORDERINGID) VALUES (140, 140, 'notes', 'Add notes', 'Notes added', TRUE, 1),
  (141, 140, 'task', 'Add task', 'Task added', TRUE, 2), (142, 140, 'resolution', 'Add resolution', 'Resolution added', FALSE, 3), (143, 140, 'reminder', 'Add reminder', 'Reminder added', TRUE, 4),
  (144, 140, 'worklog', 'Add worklog', 'Worklog added', TRUE, 5), (145, 140, 'share', 'Share request', 'Request shared', FALSE, 6), (146, 140, 'pickup', 'Pick up request', 'Request picked up', FALSE, 7),
  (147, 140, 'close', 'Close request', 'Request closed', FALSE, 8), (148, 140, 'cancel', 'Cancel request', 'Request cancelled', FALSE, 9);
INSERT INTO Zia_Module_Prediction_Mapping (ID, MODULE, ACTION, DISPLAY, ISENABLED, HELPDESKID) VALUES (140, 'request', 'parser', 'Request parser', TRUE, 1), (141, 'request', 'approvalprediction', 'Approval prediction', TRUE, 1);
INSERT INTO ZIA_TRAINING_JOB (JOBID, MODULEID, TYPE) VALUES (140, 140, 'Once'), (141, 141, 'Once');
INSERT INTO LanguageDetails (LOCALE, LANGUAGE, I18NKEY) VALUES ('en_US', 'English', 'sdp.language.english'), ('fr_FR', 'French', 'sdp.language.french');
INSERT INTO SolutionStatus (STATUSID, STATUSNAME) VALUES (1, 'Unapproved'), (2, 'Approved'), (3, 'Rejected');
INSERT INTO SolutionTopic (TOPICID, NAME, SOLUTIONCOUNT) VALUES (140, 'Desk help', 4);
INSERT INTO Solution (SOLUTIONID, TITLE, DESCRIPTION, KEYWORDS, TOPICID, STATUS, ISPUBLIC, CREATEDBY) VALUES
  (140, 'Clear a paper jam', '<p>Open tray 2, pull the jammed paper out gently and close the tray; the printer starts again.</p><p>Regards,<br>Desk team</p>', 'printer paper jam tray', 140, 'Approved', TRUE, 3),
  (141, 'Outlook crashes at start', '<p>Start Outlook in safe mode, turn off the add-ins and start it again.</p>', 'outlook mail crash add-in', 140, 'Approved', TRUE, 3),
  (142, 'Reset the Wi-Fi password', '<p>Ask the network team for a new Wi-Fi key.</p>', 'wifi password', 140, 'Approved', FALSE, 3),
  (143, 'Replace the laptop battery', '<p>Order a battery from the vendor.</p>', 'laptop battery', 140, 'Unapproved', TRUE, 3);
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (140, 'AIParserInitSchedule', 'com.calvodex.servicedesk.sdpai.task.AIParserInitTask'),
  (141, 'ZiaSolVecSearchTemplate', 'com.calvodex.servicedesk.sdpai.task.ZiaSolVecSearchTask'), (142, 'AITrainingSchedule', 'com.calvodex.servicedesk.sdpai.task.AITrainingTask');

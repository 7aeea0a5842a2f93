/*
 * Sends task notifications, choosing the sender by the NOTIFY_FROM value in the job input JSON.
 * For TaskUtil, the notify types come from the input's NOTIFY_TYPES array and go to NotifyUtil
 * with the form stored under TASKFORM. For any other source, the types are the list stored under
 * notTypes and go to NotificationUtil, either with the task bean stored under task_eob
 * (WorklogAPI) or with a stored event's new and old beans.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.ArrayList;

public class TaskNotificationJobExecutor extends SDPJobExecutorImpl{

	public TaskNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	public void execute() throws Exception
	{
		Object notify_from = jobInfoObject.getJobInput().toJSONObject().get("NOTIFY_FROM");
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		if(notify_from.equals("TaskUtil")) {
			ArrayList notifyTypes = (ArrayList)jobInfoObject.getJobInput().toJSONObject().getJSONArray("NOTIFY_TYPES").toList();
			SDPBaseForm form = (SDPBaseForm) jobInputObjectStore.getObject("TASKFORM");
			NotifyUtil.getInstance().sendNotification(form, notifyTypes);
		}
		else {
			ArrayList notTypes=(ArrayList)jobInputObjectStore.getObject("notTypes");
			if(notify_from.equals("WorklogAPI")) {
				EntityBeanObject eob=(EntityBeanObject)jobInputObjectStore.getObject("task_eob");
				// A WorklogAPI task bean with no owner sends no notification at all.
				if(eob.get("owner")  != null ) {
					NotificationUtil.getInstance().sendNotification(eob,null,notTypes);
				}
			}
			else {
				 // Any NOTIFY_FROM other than TaskUtil or WorklogAPI lands here and needs an
				 // EntityEvent stored under event.
				 EntityEvent event=(EntityEvent)jobInputObjectStore.getObject("event");
			     NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
			}
		}

	}

}

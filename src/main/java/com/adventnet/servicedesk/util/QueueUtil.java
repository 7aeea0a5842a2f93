/*
 * Reads single QueueDefinition values by id for support groups, from one shared instance.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Support groups (queues). */
public class QueueUtil {

	private static final QueueUtil INSTANCE = new QueueUtil();

	public static QueueUtil getInstance() {
		return INSTANCE;
	}

	public String getQueueName(Long queueId) throws Exception {
		// Takes QUEUENAME from the first matching row; when no row has that queueId, the result is
		// null.
		return (String) DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL)).getFirstValue("QueueDefinition", "QUEUENAME");
	}

	/** Whether the support group exists and is active (QueueDefinition.ISACTIVE). */
	public boolean isActiveGroup(long groupId) throws Exception {
		// Boolean.TRUE.equals turns a missing group, a null ISACTIVE, or any value other than
		// Boolean true into false.
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL)).getFirstValue("QueueDefinition", "ISACTIVE"));
	}
}

package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import org.json.JSONObject;

/**
 * The user audit log (UserAuditLog): who did which action in which module, with the entry's details.
 */
public class UserAuditUtil {

	private static final UserAuditUtil INSTANCE = new UserAuditUtil();

	public static UserAuditUtil getInstance() {
		return INSTANCE;
	}

	/** Writes the entry ("module", "action" and any details) for the signed-in user (the System user when nobody is); callers pass null as the second argument. */
	public void addUserAuditLogs(JSONObject audit, Object extra) throws Exception {
		Credential credential = AuthUtil.getUserCredential();
		Row row = new Row("UserAuditLog");
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		row.set("USERID", credential == null ? ServiceDeskUtil.getInstance().getSystemUser() : credential.getUserId());
		row.set("MODULE", audit.optString("module", null));
		row.set("ACTION", audit.has("action") ? audit.get("action").toString() : null);
		row.set("AUDITTIME", System.currentTimeMillis());
		row.set("DETAILS", audit.toString());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}
}

/*
 * One shared instance that answers whether a site id has a SiteDefinition row.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class SiteUtil {

	private static final SiteUtil INSTANCE = new SiteUtil();

	public static SiteUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the site is defined (SiteDefinition). */
	public boolean isActiveSite(Long siteId) throws Exception {
		// A null id returns false at once without a query; otherwise any SiteDefinition row in the
		// fetched data object makes the answer true.
		return siteId != null && DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL)).containsTable("SiteDefinition");
	}
}

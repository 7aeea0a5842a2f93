/*
 * Gives out two helper objects, created once when the class loads and shared by all callers:
 * AccountUtil answers account and site questions, and MSPDeskUtil answers asset-sharing and survey
 * questions. Most answers are fixed nulls or empty results, in line with
 * HdServiceDeskUtil.isMSPLicense returning false.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The utilities of customer accounts (MSP). This install has no MSP licence, so there is one implicit account: it
 * holds every site of the portal, there is no MSP organisation and no asset is shared between accounts.
 */
public class MSPFactory {

	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();
	private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();

	public static AccountUtil getAccountUtil() {
		return ACCOUNT_UTIL;
	}

	public static MSPDeskUtil getMSPDeskUtil() {
		return MSP_DESK_UTIL;
	}

	public static class AccountUtil {

		/** The requester's account: none without accounts. */
		public Long getRequesterAccount(Long userId) {
			return null;
		}

		/** The sites of the account that the user may see: site id to name, every site of the portal. */
		public Map<Long, String> getSitesForAccount(Long accountId, Long userId) throws Exception {
			Map<Long, String> sites = new LinkedHashMap<>();
			// accountId and userId are not used; the sites are those of the portal that
			// MDHThreadLocal holds for the current thread, in the order the rows come back.
			Iterator<Row> rows = DataAccess.get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)).getRows("SiteDefinition");
			while (rows.hasNext()) {
				Row site = rows.next();
				sites.put(site.getLong("SITEID"), site.getString("NAME"));
			}
			return sites;
		}

		/** The MSP's own organisation: none without accounts. */
		public Long getMSPOrganization() {
			return null;
		}
	}

	public static class MSPDeskUtil {

		/** Criteria for the assets shared with the account: none are shared without accounts. */
		public Criteria getShareAssetCriteria(Long accountId, String table) {
			// Callers get null instead of a Criteria, so they must check for it before combining
			// it with other criteria.
			return null;
		}

		/** The assets among resourceIds shared with the account: none without accounts. */
		public Vector<Long> getSharedAssets(Long accountId, Object[] resourceIds) {
			// Returns a fresh empty Vector on each call, so a caller may add to it without
			// affecting anyone else.
			return new Vector<>();
		}

		/** Whether the survey link of the user may not be opened in this session: someone else is signed in. */
		public boolean isSurveyLoginInvalid(Long userId, HttpServletRequest request) {
			Long signedIn = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			// Nobody signed in gives false, and so does the same user; only a different signed-in
			// user gives true, for example signed-in user 5 with userId 8.
			return signedIn != null && !signedIn.equals(userId);
		}
	}
}

/*
 * Turns technician-to-site mappings into query criteria and id lists. It reads TechSiteMapping
 * with parameterised SQL on connections it opens and closes itself. One direction gives the
 * technicians of a site, the other the sites of the signed-in user, and a self-join finds
 * technicians who share a site with a user. Statements and result sets are closed by
 * try-with-resources even when a read fails.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Which technicians serve which sites (TechSiteMapping).
 */
public class TechSiteMappingUtil {

	private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

	public static TechSiteMappingUtil getInstance() {
		return INSTANCE;
	}

	/** Criteria on table.column matching only the technicians mapped to the site. */
	public Criteria getTechRestrictedCriteria(Long siteId, String table, String column) throws Exception {
		List<Long> techIds = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT TECHNICIANID FROM TechSiteMapping WHERE SITEID = ?")) {
			ps.setLong(1, siteId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					techIds.add(rs.getLong(1));
				}
			}
		}
		// A site with no mapped technicians still gives criteria, over an empty id array.
		return new Criteria(Column.getColumn(table, column), techIds.toArray(new Long[0]), 8);
	}

	/**
	 * Criteria on table.column matching the sites the signed-in user serves (TechSiteMapping); null, no limit, for
	 * SDAdmin and for technicians who serve every site of the portal.
	 */
	public Criteria getSiteRestrictedCriteria(String table, String column) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		Long userId = util.getUserId();
		// The role check runs first, so SDAdmin users never trigger the all-access lookup.
		if (util.isUserContainsRole("SDAdmin") || util.getSDAllAccessTechnicians(null).containsKey(userId)) {
			return null;
		}
		return new Criteria(Column.getColumn(table, column), ids("SELECT SITEID FROM TechSiteMapping WHERE TECHNICIANID = ?", userId).toArray(new Long[0]), 8);
	}

	/** The other technicians who serve a site that the user serves. */
	public ArrayList<Long> getAllOtherTechsOfAssociatedSites(Long userId) throws Exception {
		// DISTINCT lists a technician once, however many sites they share: a user on sites 1 and
		// 2, with technician 7 on both and technician 8 on site 2, gives 7 and 8.
		return ids("SELECT DISTINCT o.TECHNICIANID FROM TechSiteMapping m JOIN TechSiteMapping o ON o.SITEID = m.SITEID WHERE m.TECHNICIANID = ? AND o.TECHNICIANID <> m.TECHNICIANID", userId);
	}

	private static ArrayList<Long> ids(String sql, Long userId) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			// The single parameter is always the user id, so both queries passed here have exactly
			// one placeholder and select a single id column.
			ps.setObject(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getLong(1));
				}
			}
		}
		return ids;
	}
}

package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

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
		return new Criteria(Column.getColumn(table, column), techIds.toArray(new Long[0]), 8);
	}
}

/*
 * Builds CMDB queries and keeps CMDB usage counters, all reached through one shared instance. The
 * two query builders stack: the owned-asset query starts from the all-asset query and adds one
 * more inner join, so a change to the base query carries into both. The CI-type walk reads the
 * whole CIType table once and expands the hierarchy in memory. The usage counters are read,
 * changed and written back one CI at a time.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

/**
 * The CMDB: configuration items (CI), the assets behind them (Resources) and the CI types (CIType).
 */
public class HdCMDBUtil {

	private static final HdCMDBUtil INSTANCE = new HdCMDBUtil();

	public static HdCMDBUtil getInstance() {
		return INSTANCE;
	}

	/** The CIs whose asset is not in the trash, selecting CI.SITEID. */
	public SelectQuery getAllAssetCIsSQL() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		// The inner join drops CIs that have no Resources row, so only CIs backed by an asset are
		// listed.
		query.addJoin(new Join("CI", "Resources", new String[] {"CIID"}, new String[] {"CIID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("CI", "SITEID"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "ISTRASHED"), Boolean.FALSE, QueryConstants.EQUAL));
		return query;
	}

	/** The same, only CIs whose asset has an owner (ResourceOwner). */
	public SelectQuery getOwnedAssetCIsSQL() {
		SelectQuery query = getAllAssetCIsSQL();
		// Being an inner join, an asset with two owner rows yields its CI twice.
		query.addJoin(new Join("Resources", "ResourceOwner", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
		return query;
	}

	/** The CI type and every type below it (CIType.PARENTTYPEID). */
	public Vector<Long> getCITypeWithChildren(Long ciTypeId) throws Exception {
		DataObject types = DataAccess.get("CIType", null);
		Vector<Long> found = new Vector<>();
		found.add(ciTypeId);
		// found grows inside the loop, so size() is read again on each pass and the list works as
		// a breadth-first queue: for type 1 with children 2 and 3, and 4 under 2, the result is
		// [1, 2, 3, 4]. The contains check keeps a cycle in PARENTTYPEID from looping forever.
		for (int i = 0; i < found.size(); i++) {
			for (Iterator<Row> it = types.getRows("CIType", new Criteria(Column.getColumn("CIType", "PARENTTYPEID"), found.get(i), QueryConstants.EQUAL)); it.hasNext();) {
				Long child = it.next().getLong("CITYPEID");
				if (!found.contains(child)) {
					found.add(child);
				}
			}
		}
		return found;
	}

	/** Counts one more use of each CI by the module (CIUsageCount). */
	public void incrementCount(Long[] ciIds, String module) throws Exception {
		changeCount(ciIds, module, 1);
	}

	/** Counts one use less of each CI by the module (not below 0). */
	public void decrementCount(Long[] ciIds, String module) throws Exception {
		changeCount(ciIds, module, -1);
	}

	private void changeCount(Long[] ciIds, String module, int delta) throws Exception {
		for (Long ciId : ciIds) {
			DataObject counts = DataAccess.get("CIUsageCount", new Criteria(Column.getColumn("CIUsageCount", "CIID"), ciId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("CIUsageCount", "MODULE"), module, QueryConstants.EQUAL)));
			Row row = counts.getRow("CIUsageCount");
			// A CI with no counter row yet gets one: an increment starts it at 1 and a decrement
			// at 0, never -1.
			if (row == null) {
				row = new Row("CIUsageCount");
				row.set("CIID", ciId);
				row.set("MODULE", module);
				row.set("USAGECOUNT", Math.max(0, delta));
				counts.addRow(row);
			} else {
				// Clamped at zero, so decrementing a count of 0 leaves 0.
				row.set("USAGECOUNT", Math.max(0, ((Number) row.get("USAGECOUNT")).intValue() + delta));
				counts.updateRow(row);
			}
			DataAccess.update(counts);
		}
	}
}

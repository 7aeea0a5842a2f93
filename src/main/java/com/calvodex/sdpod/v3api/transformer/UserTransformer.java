/*
 * Renders user references with a display name and a picture. After the base partial data is built,
 * a reference to the user entity itself also gets the AaaUser first and last name and the default
 * profile picture.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import org.json.JSONObject;

/** Renders users; a reference to a user also carries the user's name (AaaUser first and last name) and picture. */
public class UserTransformer extends EntityTransformer {

	public UserTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		JSONObject partial = super.getRefEntityPartialData(refEntity, id);
		// References to other entities, or to a user with no AaaUser row, keep only the base data.
		if (refEntity == entity) {
			Row user = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, QueryConstants.EQUAL)).getRow("AaaUser");
			if (user != null) {
				// Missing parts count as empty and the joined name is trimmed: first name A with
				// no last name gives A.
				partial.put("name", ((user.getString("FIRST_NAME") == null ? "" : user.getString("FIRST_NAME")) + " "
						+ (user.getString("LAST_NAME") == null ? "" : user.getString("LAST_NAME"))).trim());
				// users keep no photo here: every reference shows the default picture
				partial.put("profile_pic", new JSONObject().put("content-url", "/images/default-profile-pic.svg"));
			}
		}
		return partial;
	}
}

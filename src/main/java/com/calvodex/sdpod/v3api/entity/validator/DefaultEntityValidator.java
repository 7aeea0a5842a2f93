/*
 * Walks the entity's fields once per add or update and stops at the first field that fails,
 * throwing that field's exception. Otherwise it returns true, so a subclass rejects a record
 * either by throwing or by returning false.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

/**
 * Checks an add or update: every mandatory field has a value (4012), every changed value fits its
 * field's type (4001) and a changed reference names an existing record (4001). bean is the record
 * as it will be; diff holds the changed fields by name.
 */
public class DefaultEntityValidator {

	protected Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest req) throws Exception {
		for (Field f : entity.getFields()) {
			String name = f.getName();
			// A value counts as missing when it is absent, JSON null or blank text, so "  " fails
			// a mandatory field just as absence does.
			boolean given = bean.has(name) && !bean.isNull(name) && !bean.get(name).toString().trim().isEmpty();
			// On update only fields in the diff are checked, so a mandatory field that is already
			// empty in storage passes unless the request touches it.
			if (f.isIdentifier() || req.operation != EntityOperation.ADD && !diff.containsKey(name) || f.isNewRecord(bean.opt(name))) {
				continue;
			}
			if (!given) {
				if (f.isMandatory()) {
					throw new SDPAPIException(4012, name);
				}
				continue;
			}
			Object value = f.toColumnValue(bean.get(name));
			// The lookup uses the converted id, so {"id": 7} and 7 both check row 7 of the
			// referenced entity.
			if (f.getRefEntity() != null && SDPMetaDataUtil.getRow(f.getRefEntity(), Long.valueOf(value.toString())) == null) {
				throw new SDPAPIException(4001, name);
			}
		}
		return true;
	}
}

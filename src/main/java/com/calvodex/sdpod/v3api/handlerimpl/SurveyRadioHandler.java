/*
 * Passes the entity to AdminEntityHandler and overrides only the name field lookup, which returns
 * null whatever entity, data object or history diffs it receives.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public class SurveyRadioHandler extends AdminEntityHandler {

    public SurveyRadioHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        return null;
    }
}

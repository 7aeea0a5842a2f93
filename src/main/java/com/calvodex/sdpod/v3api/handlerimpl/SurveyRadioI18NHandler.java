/*
 * Passes the entity to AdminEntityHandler and returns null from the name field lookup for every
 * call, so all remaining behaviour comes from the base handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public class SurveyRadioI18NHandler extends AdminEntityHandler {

    public SurveyRadioI18NHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        return null;
    }
}

/*
 * Adds chat-bot state to parser records after the default rendering. Every record gets
 * is_bot_initialised, and client requests to an initialised bot also receive sample sentences.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;

import java.util.Map;

import org.json.JSONArray;

public class ZiaParserTransformer extends DefaultEntityTransformer {

    public ZiaParserTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        appendIsBotInitialised(entityJSON);
    }

    private void appendIsBotInitialised(EntityBeanObject entityJSON) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The flag is read once and is written even when it is false.
        boolean isBotInitialised = ZiaParser.getInstance().isBotInitialised();
        entityJSON.put("is_bot_initialised", isBotInitialised);
        if (isBotInitialised && apiRequest.requestPolicy.fromClient) {
            // The parser instance is chosen by the record's module value, so each module gets its
            // own sample sentences.
            JSONArray sampleSentences = ZiaParser.getInstance(entityJSON.optString("module")).getSampleSentences();
            entityJSON.put("sample_sentence", sampleSentences);
        }
    }
}

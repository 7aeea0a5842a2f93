/*
 * Adjusts a problem template's layout to the enabled modules. It drops "associated_asset" when
 * Assets is off, "configuration_items" when CMDB is off, and "site" when sites are off. When sites
 * are on, it adds "site" to the first layout's section that holds "technician", if that layout
 * lacks it. Removals work on a clone, and default values are cleared only when removal from the
 * layout reports a change. With nothing to remove, the original object is returned, possibly with
 * the site field added in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemTemplateTransformerUtil {
    protected static final Logger LOGGER = Logger.getLogger(ProblemTemplateTransformerUtil.class.getName());

    public static EntityBeanObject handleFieldsAdditionOrRemoval(EntityBeanObject obj) throws Exception {
        List<String> removeFields = new ArrayList<>();
        EntityBeanObject toRet = obj;
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            removeFields.add("associated_asset");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
            removeFields.add("configuration_items");
        }
        if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
            removeFields.add("site");
        } else {
            // Only the first layout is checked, and the site field is added to the object passed
            // in, not to a copy.
            JSONArray layouts = obj.getJSONArray("layouts");
            JSONObject layoutJSON = layouts.getJSONObject(0);
            Layout layout = Layout.parse(layoutJSON);
            if (layout.getField("site") == null) {
                JSONObject secWithTech = getSectionWithField(layoutJSON, "technician");
                if (secWithTech != null) {
                    appendFieldToSection(secWithTech, "site");
                }
            }
        }
        if (!removeFields.isEmpty()) {
            // The clone is taken after the site step; the layouts and defaults are changed on this
            // copy, which is what the caller gets back.
            EntityBeanObject objCopy = (EntityBeanObject) obj.clone();
            JSONArray layouts = TemplateUtil.getLayouts(objCopy);
            if (TemplateUtil.removeFieldsFromLayout(layouts, removeFields)) {
                TemplateUtil.removeDefaultValueForFields("problem", objCopy, removeFields);
            }
            toRet = objCopy;
        }
        return toRet;
    }

    /**
     * Returns the first section whose fields list contains the name, or null when no section does.
     */
    private static JSONObject getSectionWithField(JSONObject layout, String fieldName) {
        JSONArray sections = layout.getJSONArray("sections");
        for (int section_idx = 0; section_idx < sections.length(); section_idx++) {
            JSONArray sectionFields = sections.getJSONObject(section_idx).getJSONArray("fields");
            for (int field_idx = 0; field_idx < sectionFields.length(); field_idx++) {
                if (sectionFields.getJSONObject(field_idx).getString("name").equals(fieldName)) {
                    return sections.getJSONObject(section_idx);
                }
            }
        }
        return null;
    }

    /**
     * Places the new, non-mandatory field from the count of existing fields across a grid of
     * twelve units. For example, 5 fields with column_count "2" give row 3, col 2 and col_size 6.
     */
    private static void appendFieldToSection(JSONObject section, String fieldName) {
        JSONArray sectionFields = section.getJSONArray("fields");
        // column_count is stored as a string, so it is parsed before use.
        Integer columnCount = Integer.parseInt(section.getString("column_count"));
        int row = (sectionFields.length() / columnCount) + 1;
        int col = (sectionFields.length() % columnCount) + 1;
        JSONObject position = new JSONObject();
        position.put("row", row);
        position.put("col", col);
        position.put("col_size", 12 / columnCount);
        position.put("row_size", 1);
        JSONObject fieldJSON = new JSONObject();
        fieldJSON.put("position", position);
        fieldJSON.put("name", fieldName);
        fieldJSON.put("mandatory", false);
        sectionFields.put(fieldJSON);
    }


}

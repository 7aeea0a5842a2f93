/*
 * Converts one asset record, read through the local v3 API, into the JSON shape sent to the
 * on-demand service, and supplies the queries and lookups the migration framework runs around it.
 * getData resolves the asset's entity API name from its Resources row, fetches the record and
 * hands it to getTransformedEntityData. That method trims sub forms, then removes, renames, groups
 * and flattens fields according to the module hierarchy, checks date order and remaps UDF keys.
 * The UDF remapping reads entityFieldMap, which only setUdfFieldsMap fills, so setUdfFieldsMap has
 * to run before any transformation or every UDF value is dropped. getEntitySelectQuery and
 * getSubEntityIdList decide which resources and which sub-entity rows are migrated.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.BCAssetConstant;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetEntityMigrationHandler extends DefaultEntityMigrationHandler {
    /**
     * Keyed by product type display name (taken from the remote product type's extension). Each
     * value maps a local UDF API name to the remote field_key. setUdfFieldsMap fills it and
     * getTransformedEntityData reads it; a remote field whose sub_module id matched no fetched
     * product type is filed under a null key.
     */
    HashMap<String,HashMap<String,String >> entityFieldMap = new HashMap<>();

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // The primary key comes from the inherited entityDetails, not from parentEntityDetails,
        // which this method ignores.
        Long resId = entityDetails.getPrimaryKeyValue();
        // The entity name picked from the asset's own module is both the API entity requested and
        // the key under which the record comes back.
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(getEntityName(),resId,null,null,null,null,entityDetails.getApiFramework());
        return getTransformedEntityData(entityData);
    }

    private String getEntityName() throws Exception {
        // Reads the asset's Resources row by primary key; its ENTITY_ID is the module id, which is
        // turned into that module's API name.
        Row resRow = DBUtilities.getInstance().getTheFirstRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
        return AssetModuleEntityUtil.getInstance().getApiName(resRow.getLong("ENTITY_ID"));
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // Returns a one-entry list: the RESOURCES module with its UDF table name pattern, passed
        // on as given.
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
            udfMap.put("module", "RESOURCES");
            udfMap.put("tablename", "AssetAdditionalFields*");
            udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The response wraps the record under the entity API name, so the name is looked up again
        // here, costing a second Resources query.
        JSONObject entityJSON = entityData.optJSONObject(getEntityName());
        // The module id of this asset; every hierarchy, SNMP and computer check below is made
        // against it.
        Long entityId = entityJSON.optJSONObject("module").optLong("id");
        String[] subForms = {
                "network_adapters",
                "hard_disks",
                "logical_drives",
                "memory_modules",
                "monitors",
                "mouse_devices",
                "motherboards",
                "physical_drives",
                "ports",
                "printer_details",
                "processors",
                "usb_controllers",
                "user_accounts",
                "video_cards",
                "network_dns",
                "network_domain",
        };
        // Each listed sub form that is present and not null keeps at most its first 100 rows, and
        // every kept row loses its id. For example, 130 network adapters become rows 0 to 99.
        for (String subForm : subForms) {
            if (entityJSON.has(subForm) && entityJSON.get(subForm) != JSONObject.NULL) {
                JSONArray form_data = entityJSON.getJSONArray(subForm);
                // Sub form rows are capped at 100 entries
                if (form_data.length() > 100) {
                    // toList turns nested objects into maps and the new JSONArray rebuilds them,
                    // so after truncation the id removal below acts on the rebuilt rows.
                    List<Object> list = form_data.toList();
                    list = list.subList(0, 100);
                    form_data = new JSONArray(list);
                }
                for (int i = 0; i < form_data.length(); i++) {
                    JSONObject data = form_data.getJSONObject(i);
                    data.remove("id");
                }
                // Written back because truncation may have replaced the original array.
                entityJSON.put(subForm, form_data);
            }
        }

        // Excluded fields are removed only for the hierarchies that this asset's module belongs
        // to, so one asset can lose fields from several entries.
        for (String entity: AssetConstant.OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.keySet()){
            if(AssetModuleEntityUtil.getInstance().isHierarchy(entity,entityId)){
                for (String field : AssetConstant.OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.get(entity)){
                    entityJSON.remove(field);
                }
            }
        }

        // SNMP devices additionally lose every field in the SNMP list.
        if(AssetModuleEntityUtil.getInstance().isSNMPDevice(entityId)){
            for (String fields: AssetConstant.OP2OD_ASSET_SNMP_FIELDS){
                entityJSON.remove(fields);
            }
        }

        // Renames move the value, including JSONObject.NULL, to the new key before deleting the
        // old one; an existing value under the new key is overwritten.
        for(String entity: AssetConstant.OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.keySet()){
            if(AssetModuleEntityUtil.getInstance().isHierarchy(entity,entityId)){
                HashMap<String, String> field_name_map = AssetConstant.OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.get(entity);
                for (String field : field_name_map.keySet()){
                    if(entityJSON.has(field)){
                        entityJSON.put(field_name_map.get(field),entityJSON.opt(field));
                        entityJSON.remove(field);
                    }
                }
            }
        }

        // A memory field holding an object is replaced by that object's base_value as a long;
        // optLong yields 0 when base_value is absent.
        for(String entity: AssetConstant.OP2OD_ASSET_ENTITY_MEMORY_FIELDS.keySet()) {
            if (AssetModuleEntityUtil.getInstance().isHierarchy(entity, entityId)) {
                ArrayList<String> memory_fields = AssetConstant.OP2OD_ASSET_ENTITY_MEMORY_FIELDS.get(entity);
                for (String field : memory_fields) {
                    if (entityJSON.has(field) && entityJSON.get(field) != JSONObject.NULL) {
                        JSONObject memory = entityJSON.optJSONObject(field);
                        entityJSON.put(field, memory.optLong("base_value"));
                    }
                }
            }
        }

        // Moves each group's listed fields out of the top level into a nested object named after
        // the group. If a group lists a and b and only a is present, the result is group:{a:...};
        // a group with none of its fields present is not added.
        for (String entity : AssetConstant.OP2OD_ASSET_ENTITY_FIELDS_GROUPING.keySet()) {
            if (AssetModuleEntityUtil.getInstance().isHierarchy(entity, entityId)) {
                HashMap<String, ArrayList<String>> groupingFields = AssetConstant.OP2OD_ASSET_ENTITY_FIELDS_GROUPING.get(entity);
                for (String group : groupingFields.keySet()) {
                    ArrayList<String> fieldList = groupingFields.get(group);
                    JSONObject grpObj = new JSONObject();
                    for (String field : fieldList) {
                        if (entityJSON.has(field)) {
                            grpObj.put(field, entityJSON.remove(field));
                        }
                    }
                    if (!grpObj.isEmpty()) {
                        entityJSON.put(group, grpObj);
                    }
                }
            }
        }

        // Computer-only post processing runs after the generic steps, so it sees fields that have
        // already been renamed, flattened and grouped.
        if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityId)){postProcessComputerData(entityJSON);}

        // The purchase_order object is replaced by its id as a string, e.g. {"id":42,...} becomes
        // "42".
        if (entityJSON.get("purchase_order") != JSONObject.NULL){
            Long purchaseOrderId = entityJSON.getJSONObject("purchase_order").getLong("id");
            entityJSON.remove("purchase_order");
            entityJSON.put("purchase_order", purchaseOrderId.toString());
        }


        if(entityJSON.has("network_adapters") && entityJSON.get("network_adapters") != JSONObject.NULL){
            JSONArray adapters = entityJSON.getJSONArray("network_adapters");
            JSONArray newData = new JSONArray();
            for(int count = 0;count < adapters.length();count ++){
                JSONObject data = adapters.getJSONObject(count);
                if (!data.getString("ip_address").equals("-")) {
                    String ip_address = data.getString("ip_address");
                    if(ip_address.split(",").length>1){
                        data.put("ip_address",ip_address.split(",")[0]);
                    }
                    data.put("dhcp", data.getBoolean("is_dhcp"));
                    newData.put(data);
                }
            }
            entityJSON.put("network_adapters", newData);
        }

        // With both acquisition and expiry dates set, expiry is removed when it is earlier than
        // acquisition. Warranty is removed when it is before acquisition or after expiry. For
        // acquisition 1000, expiry 2000 and warranty 2500, only warranty goes.
        if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL
                && entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL){
            Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
            Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
            if(expiry_date<acquisition_date)
                entityJSON.remove("expiry_date");
            if(entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
                Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
                if(warranty_expiry < acquisition_date)
                    entityJSON.remove("warranty_expiry");
                // The comparison uses the expiry value read above even if the expiry_date key was
                // just removed.
                if(warranty_expiry > expiry_date)
                    entityJSON.remove("warranty_expiry");
            }
        }
        else if(entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL
                && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL) {
            Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
            Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
            if(warranty_expiry > expiry_date)
                entityJSON.remove("warranty_expiry");
        }
        else if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL
                && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL) {
            Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
            Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
            if (warranty_expiry < acquisition_date)
                entityJSON.remove("warranty_expiry");
        }

        // When the asset is used by another asset, user and department are cleared and the using
        // asset gets a product_type. Its name is that asset's module display name, replaced by
        // Virtual Host or Virtual Machine when the using asset is a computer with a matching
        // VMHosts or VMInfo row.
        if(entityJSON.has("used_by_asset") && entityJSON.get("used_by_asset") != JSONObject.NULL){
            entityJSON.remove("user");
            entityJSON.remove("department");

            JSONObject usedByAsset = entityJSON.getJSONObject("used_by_asset");
            Long usedByAssetModuleId = usedByAsset.getJSONObject("module").getLong("id");
            String userByAssetModule = usedByAsset.getJSONObject("module").getString("display_name");

            if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(usedByAssetModuleId)){
                Long usedByAssetId = usedByAsset.getLong("id");

                // The host check comes first, so an asset found in both tables is labelled Virtual
                // Host.
                if(isVirtualHost(usedByAssetId)){
                    userByAssetModule = "Virtual Host";
                } else if(isVirtualMachine(usedByAssetId)){
                    userByAssetModule = "Virtual Machine";
                }
            }

            JSONObject productTypeJSON = new JSONObject();
            productTypeJSON.put("name",userByAssetModule);
            // Only non-virtual product types carry the module id.
            if(! "Virtual Machine".equals(userByAssetModule) && ! "Virtual Host".equals(userByAssetModule)) {
                productTypeJSON.put("id", usedByAsset.optJSONObject("module").optLong("id"));
            }
            usedByAsset.put("product_type",productTypeJSON);
            entityJSON.put("used_by_asset",usedByAsset);
        }

        // Rebuilds udf_fields from scratch. For each level of the module hierarchy, each mapped
        // local key that is present is converted by display type and stored under its remote
        // field_key. Keys with no mapping are dropped, so with an empty entityFieldMap the result
        // is {}.
        if (entityJSON.has("udf_fields")) {
            JSONObject modifiedJson = new JSONObject();
            JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
            Long moduleId = entityJSON.optJSONObject("module").getLong("id");
            // The list holds display names, with parent modules first and the asset's own module
            // last, so a later level overwrites an earlier one that maps to the same remote key.
            Collection<String> parentAPIs = getParentAPIs(moduleId);
            for (String entityName : parentAPIs) {
                if (entityFieldMap.containsKey(entityName)) {
                    HashMap<String, String> udfFieldsMap = entityFieldMap.get(entityName);
                    for (String key : udfFieldsMap.keySet()) {
                        if (udf_fields.has(key)) {
                            Object value = udf_fields.get(key);
                            if (value != null && value != JSONObject.NULL) {
                                // Display name is turned into a module id and then an API name,
                                // which lets the field's type and referenced entity be read from
                                // the entity metadata.
                                String entity_api_name = AssetModuleEntityUtil.getInstance().getApiName(AssetModuleEntityUtil.getInstance().getIDFromDisplayName(entityName));
                                Field field = EntityFields.getFieldByName(Entity.getByName(entity_api_name),key);
                                String fieldType = field.getDisplayType();
                                // Pick list and radio values referencing asset_option, impact or
                                // region arrive as objects and are replaced by their name, cleaned
                                // of characters the target rejects.
                                if ((fieldType.equals("Pick List") || fieldType.equals("Radio"))
                                    && (field.getRefEntityName().equals("asset_option") || field.getRefEntityName().equals("impact")
                                        || field.getRefEntityName().equals("region"))
                                ){
                                    value = ((JSONObject) value).optString("name");
                                    value = removeInvalidCharsInUDFOptions(value.toString());
                                }
                                // Multi-select and checkbox arrays are rewritten in place, each
                                // option object becoming its cleaned name.
                                if (fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")){
                                    JSONArray jsonArray = (JSONArray) value;
                                    for(int i=0;i<jsonArray.length();i++) {
                                        JSONObject optionVal = jsonArray.optJSONObject(i);
                                        String val = optionVal.optString("name");
                                        val = removeInvalidCharsInUDFOptions(val);
                                        jsonArray.put(i,val);
                                    }
                                }
                                // Text values pass through the same safe-string conversion used
                                // for other string fields.
                                if(value instanceof String && (fieldType.equals("Single Line") || fieldType.equals("Multi Line"))){
                                    value = convertToODSDPSafeString(value.toString());
                                }
                            }
                            // Null and JSONObject.NULL values are copied unchanged under the
                            // remote key.
                            modifiedJson.put(udfFieldsMap.get(key), value);
                        }
                    }
                }
            }
            entityJSON.put("udf_fields", modifiedJson);
        }

        // Same product type rule as for used_by_asset, except that virtual status comes from the
        // record's own fields: a non-null vm_host means Virtual Machine, otherwise a non-null
        // vm_platform means Virtual Host.
        String product_type = entityJSON.getJSONObject("module").getString("display_name");
        if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityId)){
            if (entityJSON.has("vm_host") && entityJSON.get("vm_host") != JSONObject.NULL) {
                product_type = "Virtual Machine";
            } else if(entityJSON.has("vm_platform") && entityJSON.get("vm_platform") != JSONObject.NULL) {
                product_type = "Virtual Host";
            }
        }

        JSONObject productTypeJSON = new JSONObject();
        productTypeJSON.put("name",product_type);
        if(! "Virtual Machine".equals(product_type) && ! "Virtual Host".equals(product_type)) {
            productTypeJSON.put("id", entityJSON.optJSONObject("module").optLong("id"));
        }
        entityJSON.put("product_type",productTypeJSON);
        // The transformed record is returned wrapped under the key "asset".
        return new JSONObject().put("asset",entityJSON);
    }

    /**
     * Returns module display names, not API names, because entityFieldMap is keyed by display
     * name; the asset's own module is appended to the collection returned by the utility.
     */
    private Collection<String> getParentAPIs(Long moduleId) throws Exception {
        Collection<String> parentModules = new ArrayList<>();
        Collection<Long> parentIDs = AssetModuleEntityUtil.getInstance().getParentIDs(moduleId);
        parentIDs.add(moduleId);
        for (Long parentID : parentIDs) {
            parentModules.add(AssetModuleEntityUtil.getInstance().getDisplayName(parentID));
        }
        return parentModules;
    }
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        list.add("name");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The left joins attach each resource's component type, and the criteria replace any
        // criteria already on the query. Rows whose type's internal name is Software or Software
        // License are excluded; rows with no type survive through the null branch.
        sql.addJoin(new Join(entityTableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join( "ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
        Criteria cri = new Criteria(Column.getColumn("ComponentType","INTERNALNAME"), new String[]{"Software","Software License"}, QueryConstants.NOT_IN);
        cri=cri.or(new Criteria(Column.getColumn("ComponentType","INTERNALNAME"), null, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        return sql;
    }
    @Override
    public List<String> getDependentsList() throws Exception {
        // Product and asset UDF field entities are listed as dependents.
        List<String> dependentsList =  new ArrayList<>();
        dependentsList.add("product");
        dependentsList.add("asset_udf_field");
        return dependentsList;
    }

    @Override
    public void setUdfFieldsMap() throws Exception {

        // First phase pages through remote product types of type Asset or Component, 100 per page,
        // building a map from extension id to display name. start_index runs 1, 101, 201, and
        // paging ends when has_more_rows is false or a response is empty.
        HashMap<Long,String> productTypeJson = new HashMap();
        int start_index = 1;
        boolean has_more_rows = true;
        String url = odUrlMap.get("ondemand_url");
        url = url+"/api/v3/product_types";
        String accessToken = odUrlMap.get("accessToken");
        while(has_more_rows){
            String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": "+ start_index + ", \"fields_required\": [\"name\", \"extension\"],\"get_total_count\": true, \"search_criteria\": {\"field\": \"type.name\", \"condition\": \"is\",\"values\":[\"Asset\",\"Component\"]}, \"sort_fields\": [{\"field\": \"id\", \"order\": \"asc\"}]}}";
            JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
            if (!responseJSON.isEmpty()) {
                JSONObject list_info = (JSONObject) responseJSON.get("list_info");
                has_more_rows = list_info.getBoolean("has_more_rows");
                JSONArray udfArray = (JSONArray)responseJSON.get("product_types");
                for(int i=0;i<udfArray.length();i++){
                    JSONObject udfJson = udfArray.optJSONObject(i).optJSONObject("extension");
                    productTypeJson.put(udfJson.getLong("id"),udfJson.getString("display_name"));
                }
                start_index += 100;
            }
            else{
                has_more_rows = false;
            }
        }

        // Second phase maps each local asset UDF's alias name to its API name, using ColumnAliases
        // rows whose category is Asset and whose IS_UDF flag is set.
        HashMap<String,String> opUdfFieldsMap = new HashMap<>();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
        sql.addSelectColumn(new Column("ColumnAliases", "API_NAME"));
        sql.addJoin(new Join("ColumnAliases","EntityCategories",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},Join.LEFT_JOIN));
        Criteria c = new Criteria(new Column("EntityCategories","NAME"),"Asset",QueryConstants.EQUAL);
        c = c.and(new Criteria(new Column("ColumnAliases","IS_UDF"),true, QueryConstants.EQUAL));
        sql.setCriteria(c);
        DataObject udfFieldsDO = DataAccessUtil.getInstance().get(sql);
        // Without local asset UDFs the method returns here and leaves entityFieldMap as it was.
        if (udfFieldsDO.isEmpty()) {
            return;
        }
        Iterator udfFieldsItr = udfFieldsDO.getRows("ColumnAliases");
        while (udfFieldsItr.hasNext()) {
            Row udfFieldsRow = (Row) udfFieldsItr.next();
            String aliasName = udfFieldsRow.get("ALIASNAME").toString();
            String apiName = udfFieldsRow.get("API_NAME").toString();
            opUdfFieldsMap.put(aliasName, apiName);
        }

        // Third phase pages through the remote asset UDF fields with the same 100-row paging as
        // the first phase.
        start_index=1;
        has_more_rows=true;
        url = odUrlMap.get("ondemand_url");
        url = url + "/api/v3/udf_fields";

        while(has_more_rows){
            String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": "+ start_index + ",\"get_total_count\": true, \"search_criteria\": {\"field\": \"module.name\", \"condition\": \"is\" , \"value\":\"asset\" }, \"sort_fields\": [{\"field\": \"id\", \"order\": \"asc\"}]}}";
            JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
            if (!responseJSON.isEmpty()) {
                JSONObject list_info = (JSONObject) responseJSON.get("list_info");
                has_more_rows = list_info.getBoolean("has_more_rows");
                JSONArray udfArray = (JSONArray)responseJSON.get("udf_fields");
                for (int i = 0; i < udfArray.length(); i++) {
                     JSONObject udfObj = udfArray.optJSONObject(i);
                     Long entityId = udfObj.optJSONObject("sub_module").getLong("id");
                     // The field's sub_module id is resolved through the first phase's map, so a
                     // field whose product type was not fetched is filed under null.
                     String entity_name = productTypeJson.get(entityId);
                     // An entry is created for every product type seen, even one whose fields all
                     // fail to match below.
                     if(!entityFieldMap.containsKey(entity_name)){
                         entityFieldMap.put(entity_name,new HashMap<String,String>());
                     }
                     HashMap<String,String> fieldMap = entityFieldMap.get(entity_name);
                     String field_name = udfObj.getString("name");
                     // Matching compares the remote field's name with the local alias name. A
                     // local alias A with API name a_api and a remote field named A with key k
                     // give fieldMap[a_api] = k.
                     if(opUdfFieldsMap.containsKey(field_name)){
                        fieldMap.put(opUdfFieldsMap.get(field_name),udfObj.getString("field_key"));
                     }
                }
                start_index += 100;
            }else{
                has_more_rows = false;
            }
        }
    }

    @Override
    public String getPluralName() throws Exception {
        // Returns the constant "assets".
        return "assets";
    }

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        // For asset_depreciation, ids come from this resource's DEPRECIATIONID. For asset_cost,
        // they come from its ResourceCost rows other than the Purchase Cost factor. Other sub
        // entities use the default lookup.
        if (subEntityDetails.getEntityName().equals("asset_depreciation")) {
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
            sql.addSelectColumn(Column.getColumn("Resources", "*"));

            Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), primaryKeyValue, QueryConstants.EQUAL);
            // The non-null DEPRECIATIONID condition makes the list empty for assets without
            // depreciation; the key match allows at most one resource row.
            criteria = criteria.and(Column.getColumn("Resources", "DEPRECIATIONID"), null, QueryConstants.NOT_EQUAL);
            sql.setCriteria(criteria);

            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable("Resources")) {
                Iterator itr = dob.getRows("Resources");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    subEntityIdList.add(row.getLong("DEPRECIATIONID"));
                }
            }
            return subEntityIdList;
        } else if (subEntityDetails.getEntityName().equals("asset_cost")) {
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceCost"));
            sql.addSelectColumn(Column.getColumn("ResourceCost", "*"));

            Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), primaryKeyValue, QueryConstants.EQUAL);
            // The Purchase Cost factor id is looked up on each call and every other cost row of
            // this resource is included.
            criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"), QueryConstants.NOT_EQUAL);
            sql.setCriteria(criteria);

            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable("ResourceCost")) {
                Iterator itr = dob.getRows("ResourceCost");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    subEntityIdList.add(row.getLong("RESOURCECOSTID"));
                }
            }
            return subEntityIdList;
        }
        // Every other sub entity falls back to the inherited lookup.
        return super.getSubEntityIdList(subEntityDetails);
    }

    /**
     * Rewrites the sub forms of a computer asset in place. isNull is also true for absent keys, so
     * every step skips sub forms that are missing or null. The steps run in the order below, and
     * the single-object conversion comes after the renames.
     */
    private void postProcessComputerData(JSONObject data) throws Exception {
        // Memory fields inside each sub form row that hold an object are flattened to their
        // base_value.
        for(String subEntity : AssetConstant.OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.keySet()){
            if(!data.isNull(subEntity)){
                JSONArray memoryData = data.optJSONArray(subEntity);
                ArrayList<String> memoryFields = AssetConstant.OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.get(subEntity);
                for(int i = 0;i<memoryData.length();i++){
                    JSONObject memory = memoryData.optJSONObject(i);
                    for(String field : memoryFields){
                        if(memory.has(field) && memory.get(field) != JSONObject.NULL){
                            memory.put(field,memory.optJSONObject(field).optLong("base_value"));
                        }
                    }
                }
            }
        }
        // Defaults are applied only to fields that exist with JSONObject.NULL; fields that are
        // absent are not added.
        for(String key : AssetConstant.OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.keySet()){
            if(!data.isNull(key)){
                JSONArray subEntities = data.optJSONArray(key);
                for(int i=0;i<subEntities.length();i++){
                    JSONObject subEntity = subEntities.optJSONObject(i);
                    for(Map.Entry entry : AssetConstant.OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.get(key).entrySet()){
                        String field = (String) entry.getKey();
                        Object value = entry.getValue();
                        if(subEntity.has(field) && subEntity.get(field) == JSONObject.NULL){
                            subEntity.put(field,value);
                        }
                    }
                }
            }
        }
        // Listed fields are removed from every row of the matching sub forms.
        for(String key : AssetConstant.OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.keySet()){
            if(!data.isNull(key)){
                JSONArray subEntities = data.optJSONArray(key);
                for(int i=0;i<subEntities.length();i++){
                    JSONObject subEntity = subEntities.optJSONObject(i);
                    for(String field : AssetConstant.OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.get(key)){
                        subEntity.remove(field);
                    }
                }
            }
        }
        // For each mapping entry, a value found under the entry's value name is moved to the
        // entry's key name, and the value name is then removed.
        for(String key : BCAssetConstant.WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.keySet() ){
            if(!data.isNull(key)){
                JSONArray subEntities = data.optJSONArray(key);
                HashMap<String,String> old_vs_new_mapping = BCAssetConstant.WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.get(key);
                for(int i = 0;i<subEntities.length();i++){
                    JSONObject subEntity = subEntities.optJSONObject(i);
                    for (Map.Entry entry : old_vs_new_mapping.entrySet()){
                        String oldField = (String)entry.getKey();
                        String newField = (String)entry.getValue();
                        if(subEntity.has(newField)){
                            subEntity.put(oldField, subEntity.opt(newField));
                            subEntity.remove(newField);
                        }
                    }
                }
            }
        }

        // The array of each listed field present is replaced by its first element. A null or empty
        // array instead becomes an object with that field's configured names all set to
        // JSONObject.NULL.
        for(String field :  BCAssetConstant.WORKSTATION_OBJ_FIELDS){
            if(data.has(field)) {
                if (!data.isNull(field) && !data.optJSONArray(field).isEmpty()) {
                    data.put(field, data.optJSONArray(field).optJSONObject(0));
                } else {
                    ArrayList<String> fields = BCAssetConstant.WORKSTATION_BC_EMPTY_FIELDS.get(field);
                    JSONObject emptyObj = new JSONObject();
                    for(String emptyField : fields){
                        emptyObj.put(emptyField,JSONObject.NULL);
                    }
                    data.put(field, emptyObj);
                }
            }
        }
        // Monitors get a 1-based index in array order, and a non-null resolution is moved to
        // max_resolution.
        if (!data.isNull("monitors")){
            JSONArray monitorData = data.optJSONArray("monitors");
            for(int i=0;i<monitorData.length();i++){
                JSONObject monitor = monitorData.optJSONObject(i);
                monitor.put("index",i+1);
                if(monitor.get("resolution") != JSONObject.NULL){
                    monitor.put("max_resolution",monitor.remove("resolution"));
                }
            }
        }
    }

    /**
     * True when any VMInfo row has this id as WORKSTATIONID.
     */
    private boolean isVirtualMachine(Long id) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("VMInfo"));
        sql.addSelectColumn(Column.getColumn("VMInfo", "VMINFOID"));
        sql.addSelectColumn(Column.getColumn("VMInfo", "WORKSTATIONID"));
        sql.setCriteria(new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), id, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return ! dob.isEmpty();
    }

    /**
     * True when any VMHosts row has this id as WORKSTATIONID.
     */
    private boolean isVirtualHost(Long id) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("VMHosts"));
        sql.addSelectColumn(Column.getColumn("VMHosts", "VMHOSTID"));
        sql.addSelectColumn(Column.getColumn("VMHosts", "WORKSTATIONID"));
        sql.setCriteria(new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), id, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return ! dob.isEmpty();
    }
}

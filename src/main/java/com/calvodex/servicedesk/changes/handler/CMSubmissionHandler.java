/*
 * Decides what a user may see and change on a change record while it is in the submission stage,
 * and answers the lookups that stage's forms need. The class is a lazily created singleton whose
 * helper utilities are fetched once in a static block and shared by every call. isAuthorized runs
 * a fixed sequence of checks by entity and operation; for updates it reads the change's template
 * to find which Submission-stage fields the request touches. scopeEntityData strips those same
 * stage fields from a response when view permission is missing. The remaining hooks add lookup
 * filters, field metadata, attachment history and two custom operations.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmissionHandler implements CMBaseHandler{

    private static AccessTheChange cmAcc;
    private static ServiceDeskUtil sdUtil;
    private static CMSubmissionHandler submissionHandler;
    /**
     * Obtained the same way as chgTpltUtil; isAuthorized reads template properties through this
     * one and the template JSON through the other.
     */
    private static ChangeTemplateODAPIUtil chgtpltODUtil;
    private static ChangeODAPIUtil chgODUtil;
    private static ChangeTemplateODAPIUtil chgTpltUtil;
    private final static Logger LOGGER = Logger.getLogger(CMSubmissionHandler.class.getName());

    static {
        // A failure here is only logged, so any field assigned after the throwing call stays null
        // for the life of the class.
        try {
            cmAcc = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgtpltODUtil=ChangeTemplateODAPIUtil.getInstance();
            chgODUtil=ChangeODAPIUtil.getInstance();
            chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils"+ex.getMessage());
        }
    }

    private CMSubmissionHandler(){};

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CMSubmissionHandler getInstance(){
        if(submissionHandler==null){
            submissionHandler=new CMSubmissionHandler();
        }
        return submissionHandler;
    }
    /**
     * Passes only when the touched fields include at least one role key and contain nothing else,
     * and the user is a super user of the change or holds SDChangeManager. For example,
     * [change_owner, title] leaves [title] after removal and is refused. The role keys are removed
     * from diffKeys itself, so the caller's list is changed.
     */
    private Boolean isUserAuthorizedToSetRoles(EntityBeanObject changeBean,List diffKeys,APIRequest apiRequest)throws Exception{
        ArrayList<String> roles = new ArrayList<String>(Arrays.asList("change_owner","change_manager","change_requester","roles"));
        boolean isRolesPresent=!Collections.disjoint(roles,diffKeys);
        diffKeys.removeAll(roles);
        if(isRolesPresent && diffKeys.isEmpty() && (cmAcc.isSuperUser(APIContext.getLoggedInUserId().toString(),changeBean.getId().toString(),changeBean) || sdUtil.isUserContainsRole("SDChangeManager",apiRequest.userId))){
            return true;
        }else{
            LOGGER.log(Level.INFO,"User not authorized to set roles");
            return false;
        }

    }
    /**
     * Either argument may be null. The check applies whether assets arrive in the bean or in the
     * diff, and it throws error 4002 naming "assets" when asset configuration is not allowed for
     * the user.
     */
    public void isUserAuthorizedToSetAssets(EntityBeanObject eob,Map<String, FieldDiff> diff)throws Exception{
        if((eob!=null && eob.has("assets")) || (diff!=null && diff.containsKey("assets")) ){
            if(!cmAcc.isAssetConfigurableForUser()){
                throw new SDPAPIException(4002, "assets");
            }
        }
    }
    
    @Override
    public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

    }

    @Override
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {

    }

    @Override
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Submission Stage isAuthorized() called.");
        String entityName=apiRequest.entity.getName();
        // Change tasks, worklogs and anything under a change_task pass for super users. Otherwise
        // only UPDATE gets an edit check with the true flag; other operations fall through to the
        // checks below.
        if(entityName.equals("change_task") || entityName.equals("worklog") || (apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getParentEntity().getName().equals("change_task"))){
            if(cmAcc.isSuperUser(apiRequest.userId.toString(),changeBean.getId().toString())){
                return true;
            }else{
                if(apiRequest.operation.equals(EntityOperation.UPDATE)  ){
                    return cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit",true);
                }
            }
        }

        // A change attachment is either an upload convenience call on a change, or any non-GET
        // call on an attachment whose parent is a change.
        boolean isChangeAtt = "upload".equals(apiRequest.convenienceOperationName) && "change".equals(apiRequest.entity.getName());
        isChangeAtt = isChangeAtt || ( !apiRequest.operation.equals(EntityOperation.GET) && "attachment".equals(apiRequest.entity.getName()) && "change".equals(apiRequest.navigationInfo.getParentEntity().getName()) );
        if (isChangeAtt) {
            // Stage-level edit permission or global edit on the change is enough to manage its
            // attachments.
            return cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", false)||cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(), changeBean.getId(), null, changeBean);
        }
        if (apiRequest.entity.getName().equals("change_project_association")) {
            return AccessTheChange.getInstance().canAssociateProjectInChange(stageJSON,changeBean,apiRequest);
        }
        // Only Submission-stage fields in the diff need permission, and status and comment are
        // exempt. With stage fields [title, status, description] and a diff of {status, title},
        // retainAll leaves [title, status], the removals leave [title], and an edit check follows.
        if(apiRequest.operation.equals(EntityOperation.UPDATE)){
            long templateId=chgTpltUtil.getTemplateJson(null,apiRequest).getJSONObject("change_template").getLong("id");
            HashMap templateProperties=chgtpltODUtil.getTemplateProperties(templateId);
            HashMap stageWiseList=(HashMap)templateProperties.get("STAGE_WISE_FIELDS");
            // The stage list is copied so that retainAll and remove do not alter the template
            // properties map.
            List subStageFields=new LinkedList(((List)stageWiseList.get("Submission")));
            subStageFields.retainAll(diff.keySet());
            subStageFields.remove("status");
            subStageFields.remove("comment");
            if(subStageFields.isEmpty()){
                return true;
            }
            // When both stage edit and global edit are denied, the user may still pass if every
            // remaining field is a role field.
            boolean isAuthorized=cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit",false);
         if(!isAuthorized){
                boolean globalEdit =cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(),changeBean.getId(),null,changeBean);
                if(!globalEdit){
                    return isUserAuthorizedToSetRoles(changeBean,subStageFields,apiRequest);
                }
            }
            // Reached only by users granted edit or global edit; the role-only path returns before
            // this asset check.
            isUserAuthorizedToSetAssets(null,diff);

        }
        // GET requests and operations that matched no branch above are allowed.
        return true;
    }

    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName,String operationNameForHistory, DataObject historyDO, DataObject newdo,
                                               List<FieldDiff> differingValues) throws Exception {
       // Only attachment history is recorded here; other entity names are ignored.
       if(entityName.equals("attachment")){
               LOGGER.log(Level.INFO,"Adding history for Change File Attachments");
               chgODUtil.addHistoryForAttachments(historyDO,newdo,null,operationName);
       }
    }

    @Override
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {

    }

    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
       LOGGER.log(Level.INFO, "Scoping Entity data for stage: submission");

       // Stays false if the permission lookup throws, so a failed check hides the fields just as a
       // denial does.
       Boolean viewPermission=false;
       // These six fields stay in the response even without view permission.
       ArrayList mandatoryFields = new ArrayList<String>(Arrays.asList("stage","status", "title","template", "workflow", "change_type"));

       try{
            viewPermission = cmAcc.isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, Long.valueOf((stageJSON.optLong("id"))), APIContext.getLoggedInUserId(),"view");
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "No permission for stage: {0} ", new Object[]{stageJSON.getString("internal_name")});
            LOGGER.log(Level.SEVERE, "Exception occurred at scopeEntityData()", e);
        }

        // Every Submission-stage field of the change's template is removed, apart from the
        // mandatory ones.
        if(!viewPermission) {
            Long templateId = obj.optJSONObject("template").optLong("id");
            ArrayList submnFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId );

            Iterator fieldsItr = submnFields.iterator();
            while(fieldsItr.hasNext()){
                    String field = (String) fieldsItr.next();
                    if(mandatoryFields != null && mandatoryFields.contains(field)){
                        continue;
                    }
                   // Custom fields are not top-level keys; they live inside the nested udf_fields
                   // object, so they are removed there instead.
                   if(!field.startsWith("udf")){
                     obj.remove(field);
                    }
                   else{
            
                      JSONObject udf_fields = obj.optJSONObject("udf_fields");
                      if(udf_fields != null){
                          udf_fields.remove(field);
                          obj.put("udf_fields", udf_fields);
                      }
                    }
                    
            }
        }
        

    }




    /**
     * Returns null for unknown operation names, and for get_cm_for_category when no category_id
     * parameter is sent.
     */
    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
        APIResult apiResult=null;
        LOGGER.log(Level.INFO, "Handling Operation: {0}", convenienceOperation);
        if (convenienceOperation.equals("get_associated_assets")) {
            // Only users associated with the change may list its assets; others get error 4002.
            if (!cmAcc.isUserAssociatedToChange(apiRequest.entityId, apiRequest.userId)) {
                throw new SDPAPIException(4002);//No I18n
            }
            apiResult = getResourceIdsFromChange(apiRequest);
        }
        else if(convenienceOperation.equals("get_cm_for_category")){
            // Edit permission on the Submission stage is required only when the call targets an
            // existing change. A lookup that throws is treated as a denial.
            if(apiRequest.entityId != null) {
                boolean hasPermission;
                try {
                    hasPermission = cmAcc.isUserHasSpecificPermission(null, apiRequest.entityId, ChangeAdminUtil.getInstance().getStageId("Submission"), apiRequest.userId, "edit");
                } catch (Exception e) {
                    hasPermission = Boolean.FALSE;
                }
                if (!hasPermission) {
                    throw new SDPAPIException(4002);//No I18n
                }
            }
            if(apiRequest.inputData.getParams().containsKey("category_id")){
                // Only the first value of the category_id parameter is used, and a non-numeric
                // value makes Long.valueOf throw.
                Long category_id = Long.valueOf(apiRequest.inputData.getParams().get("category_id")[0]);
                // The category is read as the system user, so the requester's own access to
                // categories does not limit the result.
                APIRequest categoryRequest = SDPAPIUtil.invokeGetAPI("category", category_id, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);
                JSONObject categoryObject = categoryRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("category");
                JSONObject cmObject = (!categoryObject.isNull("change_manager")) ? categoryObject.getJSONObject("change_manager") : null;
                EntityMessages em = new EntityMessages();
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("category");
                // With org.json, a null change_manager makes put drop the key, so the data is an
                // empty object for a category that has no change manager.
                er.setData(new JSONObject().put("change_manager", cmObject));
                er.addMessages(em);
                return new APIResult(er);
            }
        }
        return apiResult;
    }

    private APIResult getResourceIdsFromChange(APIRequest apiRequest) throws Exception {
        Long changeID = apiRequest.entityId;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_associated_assets");
        // The change is read in full and only its assets array is returned; a change without
        // assets yields data with no assets key.
        JSONObject changeObj = SDPAPIUtil.getJSONObjectForEntity("change", changeID, EntityOperation.GET, null, null, true, null); //No I18n
        JSONArray assetObjArr = changeObj.optJSONArray("assets");
        er.setData(new JSONObject().put("assets", assetObjArr));
        er.addMessages(em);
        return new APIResult(er);
    }

    /**
     * Mutates and returns the array it was given. On edit, users without global edit on the change
     * cannot alter stage, template or workflow. A failure in the check is printed, and the array
     * is returned as it stands.
     */
    @Override
    public JSONArray getNonEditableFields(Long eid,EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
        if(oper.equals("edit")){
            if(eob!=null){
                try{
                    Long userID=APIContext.getLoggedInUserId();
                    if(!AccessTheChange.getInstance().toAllowGlobalEdit(userID,eid,null)){
                        nonEditableFields.put("stage");
                        nonEditableFields.put("template");
                        nonEditableFields.put("workflow");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return nonEditableFields;
    }

    @Override
    public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception{

    }

    @Override
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {
        // Returns null rather than the list it was given.
        return null;
    }

    @Override
    public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {

    }

    /**
     * Narrows the selectable values of three lookup fields and leaves the base criteria unchanged
     * for every other field.
     */
    @Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
        String name = referringField.getName();
        if("workflow".equals(name)){
            JSONObject templateDetailsJSON = chgTpltUtil.getTemplateJson(null,apiRequest);
            // Only emergency templates restrict workflows, limiting them to those of type
            // Emergency; a missing template JSON leaves all workflows selectable.
            boolean isEmergency = templateDetailsJSON != null && templateDetailsJSON.optJSONObject("change_template").optBoolean("is_emergency");
            if(isEmergency){
				Criteria wfCriteria = new Criteria(new Column("Workflow", "TYPE"), "Emergency" , QueryConstants.EQUAL);
				baseCrit = baseCrit.and(wfCriteria);
            }
        }
		else if ("change_manager".equals(name)) {
			// Accounts are joined through their authorized roles so candidates can be filtered by
			// role name; only holders of SDChangeManager remain.
			joins.add(new Join("AaaAccount", "SDAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));//No l18n
			joins.add(new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));//No l18n
			Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", QueryConstants.EQUAL); //No l18n
			baseCrit = baseCrit.and(criteria);
		}
        else if("site".equals(name) && !apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && sdUtil.isRestrictedAccess("SDP_REQUEST", apiRequest.userId)){ //No I18N
            baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SiteDefinition", "SITEID")); //No I18N
        }
        return baseCrit;
    }

    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        JSONObject fieldAttr = new JSONObject();
        String field_name=field.getName();
        // Custom fields use their column name as fafr_key, while other fields take theirs from the
        // utility's mapping when present.
        if(field_name.startsWith("udf")) {
            fieldAttr.put("fafr_key",field.getColumnName());
        }
        else if(chgODUtil.getFafrKeys().containsKey(field_name))
        {
            fieldAttr.put("fafr_key", chgODUtil.getFafrKeys().get(field_name));
        }
        // Assets also report the maximum number of configuration items a change may hold.
        if(field_name.equals("assets")){
            fieldAttr.put("max_count",chgODUtil.getMaxCIforChange());
        }
        return fieldAttr;
    }
}

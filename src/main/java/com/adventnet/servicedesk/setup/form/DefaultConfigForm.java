/*
 * Holds a large set of independent text and on/off values on one mutable ActionForm subclass, each
 * stored in its own field and reached through exactly one getter and one setter. No method reads
 * or changes any field except its own, so calls may come in any order, and setting one value never
 * changes another. Text values start as null and the primitive boolean values start as false until
 * a setter runs. Nothing is validated, parsed, trimmed or converted here; each setter stores
 * exactly what it is given, including null or empty text.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Adds only fields and their accessors to ActionForm. It declares no constructor, so the implicit
 * no-argument one is used, which runs only the field initializers below before any setter can be
 * called.
 */
public class DefaultConfigForm extends ActionForm {

    /**
     * The numbered text values all follow one pattern: each starts as null and only its own setter
     * changes it. A getter called before any setter returns null, not an empty string, so callers
     * reading these must handle null.
     */
    private String property1 = null;
    private String property2 = null;
    private String property3 = null;
    private String property4 = null;
    private String property5 = null;
    private String property6 = null;
    private String property7 = null;
    private String property8 = null;
    private String property9 = null;
    private String property10 = null;
    private String property11 = null;
    private String property12 = null;
    private String property13 = null;
    private String property14 = null;
    private String property15 = null;
    private String property16 = null;
    private String property17 = null;
    private String property18 = null;
    private String property19 = null;
    private String property20 = null;
    private String property21 = null;
    private String property22 = null;
    /**
     * These values are kept as text, not boolean, so each can be null, empty or any string. This
     * class does not interpret them, and it does not check them against a fixed set of allowed
     * values.
     */
    private String emailCCUserRecReceived = null;
    private String emailCCUserRecResolved = null;
    private String emailCCUserRecClosed = null;
    private String emailCCReqReply = null;
    private String emailTechNewReq = null;
    private String smsTechNewReq = null;
    /**
     * notifyList and selected are separate fields with separate setters. Setting one never updates
     * or clears the other, so keeping the two consistent is left to whoever calls the setters.
     */
    private String notifyList = null;
    private String selected = null;
    /**
     * errorNotifyList and selectedError follow the same rule as the pair above: they are stored
     * independently, with no link kept between them.
     */
    private String errorNotifyList = null;
    private String emailSystemError = null;
    private String selectedError = null;
    private String emailReqOnUpdate = null;
    private String emailTechOnQAdd = null;
    private String emailTechOnQEdit = null;
    private String emailTechOnUnpickedQReq = null;
    private String emailReqOnThread = null;
    private String emailReqOnLoginInfo = null;
    private String emailTechOnThread = null;
    /**
     * A primitive boolean, unlike the text fields around it. It can never be null and reads false
     * until set, so a caller cannot tell an explicit false from a value that was never supplied.
     */
    private boolean emailTechOnRequesterEdit = false;
    private String autoPOGen = null;
    private String startFromSeed = null;
    private String defModule = null;
    
    /**
     * These fields have no initializer. As instance fields of reference type they still start as
     * null, which is the same starting state as the fields above that write = null explicitly.
     */
    private String enableSchedule;
    /**
     * Interval values are kept as text. No number or range check is made, so "15", "" and "abc"
     * are all stored and returned unchanged, and any conversion to a number must happen wherever
     * the value is read.
     */
    private String scheduleInterval;
    private String scheduleUnit;
    private String enableRediscovery;
    private String rediscoveryInterval;
    private String rediscoveryUnit;
    private String enableAuditCleanup;
    private String auditCleanupInterval;

    private String terms;
    private String signingAuthority;
    /**
     * submit is held like every other value. No method in this class reads it to choose a path or
     * to change another field.
     */
    private String submit = null;
    
    private String groupProperty = null;
    private String waitingRequester = null;
    private String waitingEditor = null;
    private String emailReqOnAssignTech = null;
    private String updatedRequester = null;
    private String modifiedRequester = null;
	private String cancelledEditor = null;
    private String modifiedEditor = null;
    private String updatedTechnician = null;
    private String notifyReqOnTechMail = null;
    
    /**
     * Each of these flags starts false. Their setters take primitive booleans, so these fields can
     * only ever hold true or false, never null.
     */
    private boolean notifyReqOnRequestingCancel = false;
    private boolean notifyReqOnRevokeCancel = false;
    private boolean notifyReqOnRequestCanceled = false;
    private boolean notifyTechOnRequestingCancel = false;
    private boolean notifyTechOnRevokeCancel = false;
    private boolean notifyTechOnRequestCanceled = false;
    private boolean notifyReqOnApprovalClarificationAdd = false;
    private boolean notifyApprOnApprovalClarificationReply = false;
    private boolean notifyReqOnApprovalClarificationReply = false;
    private boolean notifyNewReqOnPendingClarification = false;
     
    private String emailRequesterOnResolved;
    private String taskassign;
    private String emailTechOnReqReopen;
    
    private String defaultUrgency;
    private String defaultImpact;
    private String defaultRequestType;
    
    private String taskclose;
    private String emailTechOnReqClose;
    
    /**
     * There is no initializer here, but as primitive boolean fields they start false by the
     * language default, the same as the flags above that write = false explicitly.
     */
    private boolean emailTechsOnReqCancel;
    private boolean emailTechsOnRevertReqCancel;
    private boolean emailTechsOnCancelled;
    private String requestCloseNotifyList;
    private String reqCancelNotifyList;
    private String reqRevertCancelNotifyList;
    private String reqCancelledNotifyList;
    /**
     * These four fields are public, unlike every other field in the class, so code can read or
     * write them directly as well as through their accessors. Both routes reach the same field,
     * and a direct write skips the setter entirely.
     */
    public String selectedCloseNotify;
    public String selectedReqCancelNotify;
    public String selectedRevertCancelNotify;
    public String selectedReqCancelledNotify;
    
    private String emaildeptaskclose;
    private String leaveApplyGroupNotify;
    private String leaveCancelGroupNotify;
    private String leaveApplyAdminNotify;
    private String leaveCancelAdminNotify;
    private String leaveList;
    private String selectedLeave;
    private String updateDCTask;
    
    private String emailShareTech;
    private String emailShareUser;
    
    private String usersToNotifyOnApprAction;
    private String notifyOnApprAction;
    private String notifyReqOnRequestApproveOrReject;
    
    private String notifyOnOrgRoleUnResolved;
    private String unResolvedRoleNotifyList;
    private String selectedUnResolvedNotify;
    
    private String reqServiceSLAUpdate;
    private String techServiceSLAUpdate;
    
    private String emailTechOnNewUser;
    
    private String approveRequesterNotif;
    private String notifyReqOnRequestMove;

    /**
     * Setters store the reference they are given, with no null check and no trimming. Since String
     * is immutable, sharing the caller's reference cannot let later changes leak in.
     */
    public void setProperty1(String value) {
        this.property1 = value;
    }

    /**
     * Getters return the stored value unchanged; a value that was never set comes back as null.
     */
    public String getProperty1() {
        return property1;
    }

    public void setProperty2(String value) {
        this.property2 = value;
    }

    public String getProperty2() {
        return property2;
    }

    public void setProperty3(String value) {
        this.property3 = value;
    }

    public String getProperty3() {
        return property3;
    }

    public void setProperty4(String value) {
        this.property4 = value;
    }

    public String getProperty4() {
        return property4;
    }

    public void setProperty5(String value) {
        this.property5 = value;
    }

    public String getProperty5() {
        return property5;
    }

    public void setProperty6(String value) {
        this.property6 = value;
    }

    public String getProperty6() {
        return property6;
    }

    public void setProperty7(String value) {
        this.property7 = value;
    }

    public String getProperty7() {
        return property7;
    }

    public void setProperty8(String value) {
        this.property8 = value;
    }

    public String getProperty8() {
        return property8;
    }

    public void setProperty9(String value) {
        this.property9 = value;
    }

    public String getProperty9() {
        return property9;
    }

    public void setProperty10(String value) {
        this.property10 = value;
    }

    public String getProperty10() {
        return property10;
    }

    public void setProperty11(String value) {
        this.property11 = value;
    }

    public String getProperty11() {
        return property11;
    }

    public void setProperty12(String value) {
        this.property12 = value;
    }

    public String getProperty12() {
        return property12;
    }

    public void setProperty13(String value) {
        this.property13 = value;
    }

    public String getProperty13() {
        return property13;
    }

    public void setProperty14(String value) {
        this.property14 = value;
    }

    public String getProperty14() {
        return property14;
    }

    public void setProperty15(String value) {
        this.property15 = value;
    }

    public String getProperty15() {
        return property15;
    }

    public void setProperty16(String value) {
        this.property16 = value;
    }

    public String getProperty16() {
        return property16;
    }

    public void setProperty17(String value) {
        this.property17 = value;
    }

    public String getProperty17() {
        return property17;
    }

    public void setProperty18(String value) {
        this.property18 = value;
    }

    public String getProperty18() {
        return property18;
    }

    public void setProperty19(String value) {
        this.property19 = value;
    }

    public String getProperty19() {
        return property19;
    }

    public void setProperty20(String value) {
        this.property20 = value;
    }

    public String getProperty20() {
        return property20;
    }

    public void setProperty21(String value) {
        this.property21 = value;
    }

    public String getProperty21() {
        return property21;
    }

    public void setProperty22(String value) {
        this.property22 = value;
    }

    public String getProperty22() {
        return property22;
    }

    public void setEmailCCUserRecReceived(String value) {
        this.emailCCUserRecReceived = value;
    }

    public String getEmailCCUserRecReceived() {
        return emailCCUserRecReceived;
    }

    public void setEmailCCUserRecResolved(String value) {
        this.emailCCUserRecResolved = value;
    }

    public String getEmailCCUserRecResolved() {
        return emailCCUserRecResolved;
    }

    public void setEmailCCUserRecClosed(String value) {
        this.emailCCUserRecClosed = value;
    }

    public String getEmailCCUserRecClosed() {
        return emailCCUserRecClosed;
    }

    public void setEmailCCReqReply(String value) {
        this.emailCCReqReply = value;
    }

    public String getEmailCCReqReply() {
        return emailCCReqReply;
    }

    
    /**
     * The parameter has the same name as the field, so the this. qualifier is what makes the
     * assignment reach the field. Without it the parameter would be assigned to itself and the
     * field would stay null.
     */
    public void setEmailTechNewReq(String emailTechNewReq)
    {
    	
        this.emailTechNewReq = emailTechNewReq;
    }
    public String getEmailTechNewReq()
    {
            return emailTechNewReq;
    }
    /**
     * Uses the same shadowing pattern as the setter above, so the this. qualifier is required for
     * the assignment to reach the field.
     */
    public void setSmsTechNewReq(String smsTechNewReq)
    {
        this.smsTechNewReq = smsTechNewReq;
    }
    public String getSmsTechNewReq()
    {
            return smsTechNewReq;
    }
    /**
     * Stores whatever text is passed, including null. A later call replaces the earlier value
     * outright, with nothing kept from it.
     */
    public void setSubmit(String value) {
        this.submit = value;
    }

    public String getSubmit() {
        return submit;
    }
    
    /**
     * The Arg suffix keeps the parameter name distinct from the field, so the this. qualifier is
     * not strictly required here. That differs from the setters whose parameter shares the field
     * name.
     */
    public void setEnableSchedule(String enableScheduleArg) {
        this.enableSchedule = enableScheduleArg;
    }

    public String getEnableSchedule() {
        return enableSchedule;
    }
    
    /**
     * Accepts any text as the interval. A value such as "-5" or "" is stored exactly as given,
     * since this setter does no parsing and no bounds check.
     */
    public void setScheduleInterval(String scheduleIntervalArg) {
        this.scheduleInterval = scheduleIntervalArg;
    }

    public String getScheduleInterval() {
        return scheduleInterval;
    }
    
    /**
     * The unit is stored separately from the interval, and the two setters are independent.
     * Setting one leaves the other as it was, so a caller changing both must call both setters.
     */
    public void setScheduleUnit(String scheduleUnitArg) {
        this.scheduleUnit = scheduleUnitArg;
    }

    public String getScheduleUnit() {
        return scheduleUnit;
    }
    
    public void setEnableRediscovery(String enableRediscoveryArg) {
        this.enableRediscovery = enableRediscoveryArg;
    }

    public String getEnableRediscovery() {
        return enableRediscovery;
    }
    
    public void setRediscoveryInterval(String rediscoveryIntervalArg) {
        this.rediscoveryInterval = rediscoveryIntervalArg;
    }

    public String getRediscoveryInterval() {
        return rediscoveryInterval;
    }
    
    public void setRediscoveryUnit(String rediscoveryUnitArg) {
        this.rediscoveryUnit = rediscoveryUnitArg;
    }

    public String getRediscoveryUnit() {
        return rediscoveryUnit;
    }
    
    public void setEnableAuditCleanup(String enableAuditCleanupArg) {
        this.enableAuditCleanup = enableAuditCleanupArg;
    }

    public String getEnableAuditCleanup() {
        return enableAuditCleanup;
    }
    
    public void setAuditCleanupInterval(String auditCleanupIntervalArg) {
        this.auditCleanupInterval = auditCleanupIntervalArg;
    }

    public String getAuditCleanupInterval() {
        return auditCleanupInterval;
    }
    
    /**
     * Assigns without this. because the parameter name differs from the field. Renaming the
     * parameter to defModule would silently turn this line into a self-assignment and leave the
     * field unchanged.
     */
    public void setDefModule(String defModuleArg){
    	defModule = defModuleArg;
    }

    public String getDefModule() {
        return defModule;
    }

    /**
     * Replaces the whole list value in one assignment. It does not touch selected, even though the
     * two fields are declared next to each other.
     */
    public void setNotifyList(String notifyList) {
        this.notifyList = notifyList;
    }

    public String getNotifyList() {
        return notifyList;
    }

    /**
     * Stores the value independently of notifyList. Nothing here checks that it names an entry of
     * that list.
     */
    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }
    public void setErrorNotifyList(String errorNotifyList) {
        this.errorNotifyList = errorNotifyList;
    }

    public String getErrorNotifyList() {
        return errorNotifyList;
    }

    public void setSelectedError(String selectedError) {
        this.selectedError = selectedError;
    }

    public String getSelectedError() {
        return selectedError;
    }
    
    public void setEmailSystemError(String emailSystemError) {
        this.emailSystemError = emailSystemError;
    }

    public String getEmailSystemError() {
        return emailSystemError;
    }
    
    
    public void setEmailReqOnUpdate(String emailReqOnUpdate) {
        this.emailReqOnUpdate = emailReqOnUpdate;
    }

    public String getEmailReqOnUpdate() {
        return emailReqOnUpdate;
    }
    
    
    /*
     * Auto PO generation config
     * 
     */
    public String getAutoPOGen() {
    	// Here the getter is declared before its setter, the reverse of most pairs above.
    	// Declaration order has no effect on behaviour.
    	return autoPOGen;
    }
    public void setAutoPOGen(String autoPOGen) {
    	this.autoPOGen = autoPOGen;
    }
    
    
    public String getStartFromSeed() {
    	return startFromSeed;
    }
    public void setStartFromSeed(String startFromSeed) {
    	this.startFromSeed = startFromSeed;
    }
    
    
    /**
     * The Arg-suffixed parameter differs from the field name, so the this. qualifier here is
     * optional rather than required.
     */
    public void setEmailReqOnLoginInfo(String emailReqOnLoginInfoArg){
    	this.emailReqOnLoginInfo =emailReqOnLoginInfoArg;
    }
    public String getEmailReqOnLoginInfo(){
    	return emailReqOnLoginInfo;
    }
    
    public void setTerms(String terms){
    	this.terms =terms;
    }
    public String getTerms(){
    	return terms;
    }
    
    public void setSigningAuthority(String signingAuthority){
    	this.signingAuthority =signingAuthority;
    }
    public String getSigningAuthority(){
    	return signingAuthority;
    }
	public void setEmailReqOnThread(String value) {
		this.emailReqOnThread = value;
	}
	public String getEmailReqOnThread() {
		return this.emailReqOnThread;
	}
	public void setEmailTechOnThread(String value) {
		this.emailTechOnThread = value;
	}
	public String getEmailTechOnThread() {
		return this.emailTechOnThread;
	}
	/**
	 * Takes a primitive boolean, so a caller passing a null Boolean fails with a
	 * NullPointerException during unboxing, before this method's body runs.
	 */
	public void setEmailTechOnRequesterEdit(boolean value) {
		this.emailTechOnRequesterEdit = value;
	}
	/**
	 * Uses the get prefix for a primitive boolean. JavaBeans naming accepts both the get and is
	 * forms for boolean read methods, so the property is still named emailTechOnRequesterEdit.
	 */
	public boolean getEmailTechOnRequesterEdit() {
		return this.emailTechOnRequesterEdit;
	}
	public void setEmailTechOnUnpickedQReq(String emailTechOnUnpickedQReq){
		this.emailTechOnUnpickedQReq = emailTechOnUnpickedQReq;
	}
	public String getEmailTechOnUnpickedQReq(){
		return emailTechOnUnpickedQReq;
	}
	public void setEmailTechOnQAdd(String emailTechOnQAdd){
		this.emailTechOnQAdd = emailTechOnQAdd;
	}
	public String getEmailTechOnQAdd(){
		return emailTechOnQAdd;
	}
	public void setEmailTechOnQEdit(String emailTechOnQEdit){
		this.emailTechOnQEdit = emailTechOnQEdit;
	}
	public String getEmailTechOnQEdit(){
		return emailTechOnQEdit;
	}
        
        //Group Notify
        public void setGroupProperty(String groupProperty) {
		this.groupProperty = groupProperty;
	}
	public String getGroupProperty() {
		return this.groupProperty;
	}
        
	 public String getEmailRequesterOnResolved() {
	        return emailRequesterOnResolved;
	    }

	    public void setEmailRequesterOnResolved(String emailRequesterOnResolved) {
	        this.emailRequesterOnResolved = emailRequesterOnResolved;
	    }
	    
	    /**
	     * The accessor names spell taskAssign while the field is taskassign. Under JavaBeans
	     * naming the property name comes from the methods, so it is taskAssign, and anything
	     * addressing the property as taskassign would not match these accessors.
	     */
	    public String getTaskAssign() {
	        return taskassign;
	    }

	    /**
	     * Writes the lowercase field taskassign even though the bean property exposed by this
	     * method is taskAssign.
	     */
	    public void setTaskAssign(String taskassign) {
	        this.taskassign = taskassign;
	    }
	    
	    public String getEmailTechOnReqReopen() {
	        return emailTechOnReqReopen;
	    }
	    
	        public void setEmailTechOnReqReopen(String emailTechOnReqReopen) {
	        this.emailTechOnReqReopen = emailTechOnReqReopen;
	    }
	        
		/**
		 * These default values are plain text and start as null. Nothing here checks them against
		 * a list of allowed choices, so any string is kept.
		 */
		public String getDefaultUrgency() {
		    return defaultUrgency;
		}
		
		public void setDefaultUrgency(String defaultUrgency) {
		    this.defaultUrgency = defaultUrgency;
		}
		
		public String getDefaultImpact() {
		    return defaultImpact;
		}
		
		public void setDefaultImpact(String defaultImpact) {
		    this.defaultImpact = defaultImpact;
		}  
		
		public String getDefaultRequestType() {
		    return defaultRequestType;
		}
		
		public void setDefaultRequestType(String defaultRequestType) {
		    this.defaultRequestType = defaultRequestType;
		}
		
		 /**
		  * As with taskAssign, the property exposed by these methods is taskClose, while the field
		  * behind it is spelled taskclose.
		  */
		 public String getTaskClose() {
		        return taskclose;
		    }

		    public void setTaskClose(String taskclose) {
		        this.taskclose = taskclose;
		    }
		    
		    public String getEmailTechOnReqClose() {
		        return emailTechOnReqClose;
		    }
		        
		        public void setEmailTechOnReqClose(String emailTechOnReqClose) {
		        this.emailTechOnReqClose = emailTechOnReqClose;
		    }
		        /**
		         * A get-prefixed read method for a primitive boolean, which JavaBeans naming still
		         * treats as the read method of emailTechsOnReqCancel.
		         */
		        public boolean getEmailTechsOnReqCancel() {
		            return emailTechsOnReqCancel;
		        }
		        /**
		         * Takes a primitive, so the stored value is always true or false. A null Boolean
		         * from a caller fails during unboxing before this assignment runs.
		         */
		        public void setEmailTechsOnReqCancel(boolean emailTechsOnReqCancel) {
		            this.emailTechsOnReqCancel = emailTechsOnReqCancel;
		        }
                        
                        public boolean getEmailTechsOnRevertReqCancel() {
		            return emailTechsOnRevertReqCancel;
		        }
		        public void setEmailTechsOnRevertReqCancel(boolean emailTechsOnRevertReqCancel) {
		            this.emailTechsOnRevertReqCancel = emailTechsOnRevertReqCancel;
		        }
                        
                        public boolean getEmailTechsOnCancelled() {
		            return emailTechsOnCancelled;
		        }
		        public void setEmailTechsOnCancelled(boolean emailTechsOnCancelled) {
		            this.emailTechsOnCancelled = emailTechsOnCancelled;
		        }
                        
	 /**
	  * The close notify list and selectedCloseNotify are stored in separate fields. Neither setter
	  * updates the other one, so nothing here keeps them in step.
	  */
	 public String getRequestCloseNotifyList() {
	        return requestCloseNotifyList;
	    }

	    public void setRequestCloseNotifyList(String requestCloseNotifyList) {
	        this.requestCloseNotifyList = requestCloseNotifyList;
	    }
            
            public String getReqCancelNotifyList() {
	        return reqCancelNotifyList;
	    }

	    public void setReqCancelNotifyList(String reqCancelNotifyList) {
	        this.reqCancelNotifyList = reqCancelNotifyList;
	    }
            
            public String getReqRevertCancelNotifyList() {
	        return reqRevertCancelNotifyList;
	    }

	    public void setReqRevertCancelNotifyList(String reqRevertCancelNotifyList) {
	        this.reqRevertCancelNotifyList = reqRevertCancelNotifyList;
	    }
            
            public String getReqCancelledNotifyList() {
	        return reqCancelledNotifyList;
	    }

	    public void setReqCancelledNotifyList(String reqCancelledNotifyList) {
	        this.reqCancelledNotifyList = reqCancelledNotifyList;
	    }
            
            /**
             * Returns the public field selectedCloseNotify. This gives the same value as reading
             * the field directly, including any value written to it without calling the setter.
             */
            public String getSelectedCloseNotify() {
	        return selectedCloseNotify;
	    }
            
		/**
		 * Has exactly the same effect as assigning the public field directly. No extra step, check
		 * or side effect runs here.
		 */
		public void setSelectedCloseNotify(String selectedCloseNotify) {
	        this.selectedCloseNotify = selectedCloseNotify;
	    }
		
		public String getSelectedReqCancelNotify() {
	        return selectedReqCancelNotify;
	    }
            
		public void setSelectedReqCancelNotify(String selectedReqCancelNotify) {
	        this.selectedReqCancelNotify = selectedReqCancelNotify;
	    }
                
                /**
                 * Reads a public field. Direct writes to it elsewhere show up here just as setter
                 * calls do, since both reach the same field.
                 */
                public String getSelectedRevertCancelNotify() {
	        return selectedRevertCancelNotify;
	    }
            
		public void setSelectedRevertCancelNotify(String selectedRevertCancelNotify) {
	        this.selectedRevertCancelNotify = selectedRevertCancelNotify;
	    }
		
		public String getSelectedReqCancelledNotify() {
	        return selectedReqCancelledNotify;
	    }
            
		public void setSelectedReqCancelledNotify(String selectedReqCancelledNotify) {
	        this.selectedReqCancelledNotify = selectedReqCancelledNotify;
	    }
		
		/**
		 * The accessor names keep the field's lowercase run, so the bean property is
		 * emaildeptaskclose, not a camel-cased variant of that name.
		 */
		public String getEmaildeptaskclose() {
		        return emaildeptaskclose;
		    }

		    public void setEmaildeptaskclose(String emaildeptaskclose) {
		        this.emaildeptaskclose = emaildeptaskclose;
		    }
                 public String getLeaveApplyGroupNotify() {
		        return leaveApplyGroupNotify;
		    }

		    public void setLeaveApplyGroupNotify(String leaveApplyGroupNotify) {
		        this.leaveApplyGroupNotify = leaveApplyGroupNotify;
		    }
                  public String getLeaveCancelGroupNotify() {
		        return leaveCancelGroupNotify;
		    }

		    public void setLeaveCancelGroupNotify(String leaveCancelGroupNotify) {
		        this.leaveCancelGroupNotify = leaveCancelGroupNotify;
		    }
                    public String getLeaveApplyAdminNotify() {
		        return leaveApplyAdminNotify;
		    }

		    public void setLeaveApplyAdminNotify(String leaveApplyAdminNotify) {
		        this.leaveApplyAdminNotify = leaveApplyAdminNotify;
		    }
                    public String getLeaveCancelAdminNotify() {
		        return leaveCancelAdminNotify;
		    }

		    public void setLeaveCancelAdminNotify(String leaveCancelAdminNotify) {
		        this.leaveCancelAdminNotify = leaveCancelAdminNotify;
		    }
                    /**
                     * leaveList and selectedLeave are independent fields. Setting the list does
                     * not reset the selection, and setting the selection does not check it against
                     * the list.
                     */
                    public String getLeaveList() {
		        return leaveList;
		    }

		    public void setLeaveList(String leaveList) {
		        this.leaveList = leaveList;
		    }
                    public String getSelectedLeave() {
		        return selectedLeave;
		    }

		    public void setSelectedLeave(String selectedLeave) {
		        this.selectedLeave = selectedLeave;
		    }
		    
		    /**
		     * Under JavaBeans naming, getUpdateDCTask yields the property updateDCTask. Only the
		     * first letter is lowered, because the second letter of UpdateDCTask is lowercase.
		     */
		    public String getUpdateDCTask() {
		        return updateDCTask;
		    }
		    
		    public void setUpdateDCTask(String updateDCTask) {
		        this.updateDCTask = updateDCTask;
		    }
		    
                    public String getWaitingRequester() {
		        return waitingRequester;
		    }
                    public void setWaitingRequester(String waitingRequester) {
		        this.waitingRequester = waitingRequester;
		    }
                    public String getWaitingEditor() {
		        return waitingEditor;
		    }
                    public void setWaitingEditor(String waitingEditor) {
		        this.waitingEditor = waitingEditor;
		    }
		    public String getEmailReqOnAssignTech() {
		        return emailReqOnAssignTech;
		    }
                    public void setEmailReqOnAssignTech(String emailReqOnAssignTech) {
		        this.emailReqOnAssignTech = emailReqOnAssignTech;
		    }
                    public String getUpdatedRequester() {
		        return updatedRequester;
		    }
                    public void setUpdatedRequester(String updatedRequester) {
		        this.updatedRequester = updatedRequester;
		    }
                    public String getUpdatedTechnician() {
		        return updatedTechnician;
		    }
                    public void setUpdatedTechnician(String updatedTechnician) {
		        this.updatedTechnician = updatedTechnician;
		    }
                    public String getModifiedRequester() {
		        return modifiedRequester;
		    }
                    public void setModifiedRequester(String modifiedRequester) {
		        this.modifiedRequester = modifiedRequester;
		    }
		    
		    /**
		     * This getter is declared before its setter, unlike the neighbouring requester and
		     * technician pairs. The order has no effect.
		     */
		    public String getCancelledEditor() {
		        return cancelledEditor;
		    }
                    public void setCancelledEditor(String cancelledEditor) {
		        this.cancelledEditor = cancelledEditor;
		    }
                    
                    public String getModifiedEditor() {
		        return modifiedEditor;
		    }
                    public void setModifiedEditor(String modifiedEditor) {
		        this.modifiedEditor = modifiedEditor;
		    }
                    
                    public String getNotifyReqOnTechMail() {
		        return notifyReqOnTechMail;
		    }
                    public void setNotifyReqOnTechMail(String notifyReqOnTechMail) {
		        this.notifyReqOnTechMail = notifyReqOnTechMail;
		    }
		    public String getEmailShareTech() {
		        return emailShareTech;
		    }
		
		    public void setEmailShareTech(String emailShareTech) {
		        this.emailShareTech = emailShareTech;
		    }
		    
		    public String getEmailShareUser() {
		        return emailShareUser;
		    }
		    
		    public void setEmailShareUser(String emailShareUser) {
		        this.emailShareUser = emailShareUser;
		    }
                    
                    /**
                     * Stores the users value separately from notifyOnApprAction. Setting one does
                     * not enable, disable or clear the other.
                     */
                    public void setUsersToNotifyOnApprAction(String usersToNotifyOnApprAction){
                        this.usersToNotifyOnApprAction = usersToNotifyOnApprAction;
                    }
                    
                    public String getUsersToNotifyOnApprAction(){
                        return usersToNotifyOnApprAction;
                    }
                    
                    /**
                     * Kept as text rather than boolean, so it can be null, which a primitive flag
                     * field could not be.
                     */
                    public void setNotifyOnApprAction(String notifyOnApprAction){
                        this.notifyOnApprAction = notifyOnApprAction;
                    }
                    
                    public String getNotifyOnApprAction(){
                        return notifyOnApprAction;
                    }
                    
                    public void setNotifyReqOnRequestApproveOrReject(String notifyReqOnRequestApproveOrReject){
                        this.notifyReqOnRequestApproveOrReject = notifyReqOnRequestApproveOrReject;
                    }
                    
                    public String getNotifyReqOnRequestApproveOrReject(){
                        return notifyReqOnRequestApproveOrReject;
                    }
                    
                    public void setNotifyOnOrgRoleUnResolved(String notifyOnOrgRoleUnResolved){
                        this.notifyOnOrgRoleUnResolved = notifyOnOrgRoleUnResolved;
                    }
                    
                    public String getNotifyOnOrgRoleUnResolved() {
                        return notifyOnOrgRoleUnResolved;
                    }
                    
                                    
                    /**
                     * The unresolved-role list, its selection and notifyOnOrgRoleUnResolved are
                     * three independent fields, with no consistency kept between them.
                     */
                    public String getUnResolvedRoleNotifyList() {
                              return unResolvedRoleNotifyList;
                          }
                     public void setUnResolvedRoleNotifyList(String unResolvedRoleNotifyList) {
                         this.unResolvedRoleNotifyList = unResolvedRoleNotifyList;
                     }
                     public String getSelectedUnResolvedNotify() {
      		        return selectedUnResolvedNotify;
      		    }
              
      		/**
      		 * Stores the selection exactly as given; it is not checked against
      		 * unResolvedRoleNotifyList.
      		 */
      		public void setSelectedUnResolvedNotify(String selectedUnResolvedNotify) {
      	        this.selectedUnResolvedNotify = selectedUnResolvedNotify;
      	    }
                      /**
                       * The requester and technician SLA update values are separate fields, and
                       * each is changed only by its own setter.
                       */
                      public String getReqServiceSLAUpdate() {
	        return reqServiceSLAUpdate;
	    }

	    public void setReqServiceSLAUpdate(String reqServiceSLAUpdate) {
	        this.reqServiceSLAUpdate = reqServiceSLAUpdate;
	    }
                       
                      public String getTechServiceSLAUpdate() {
	        return techServiceSLAUpdate;
	    }

	    public void setTechServiceSLAUpdate(String techServiceSLAUpdate) {
	        this.techServiceSLAUpdate = techServiceSLAUpdate;
	    }
                      
                      public String getEmailTechOnNewUser() {
                          return emailTechOnNewUser;
                      }
                          
                      public void setEmailTechOnNewUser(String emailTechOnNewUser) {
                          this.emailTechOnNewUser = emailTechOnNewUser;
                      }
                      
                      public String getApproveRequesterNotif() {
                          return approveRequesterNotif;
                      }
                          
                      public void setApproveRequesterNotif(String approveRequesterNotif) {
                          this.approveRequesterNotif = approveRequesterNotif;
                      }
		    
		/**
		 * The setter is declared before the getter in this pair, the reverse of the pairs just
		 * above. Behaviour is the same either way.
		 */
		public void setNotifyReqOnRequestMove(String notifyReqOnRequestMove) {
			this.notifyReqOnRequestMove = notifyReqOnRequestMove;
		}
		
		public String getNotifyReqOnRequestMove() {
			return notifyReqOnRequestMove;
		}
		
		/**
		 * The cancel-notification flags use get-prefixed read methods. For primitive booleans this
		 * still forms valid JavaBeans read methods for properties of the same names.
		 */
		public boolean getNotifyReqOnRequestingCancel() {
			return notifyReqOnRequestingCancel;
		}

		/**
		 * The primitive parameter means the flag can only hold true or false, never null.
		 */
		public void setNotifyReqOnRequestingCancel(boolean notifyReqOnRequestingCancel) {
			this.notifyReqOnRequestingCancel = notifyReqOnRequestingCancel;
		}

		public boolean getNotifyReqOnRevokeCancel() {
			return notifyReqOnRevokeCancel;
		}

		public void setNotifyReqOnRevokeCancel(boolean notifyReqOnRevokeCancel) {
			this.notifyReqOnRevokeCancel = notifyReqOnRevokeCancel;
		}

		public boolean getNotifyReqOnRequestCanceled() {
			return notifyReqOnRequestCanceled;
		}

		public void setNotifyReqOnRequestCanceled(boolean notifyReqOnRequestCanceled) {
			this.notifyReqOnRequestCanceled = notifyReqOnRequestCanceled;
		}

		public boolean getNotifyTechOnRequestingCancel() {
			return notifyTechOnRequestingCancel;
		}

		public void setNotifyTechOnRequestingCancel(boolean notifyTechOnRequestingCancel) {
			this.notifyTechOnRequestingCancel = notifyTechOnRequestingCancel;
		}

		public boolean getNotifyTechOnRevokeCancel() {
			return notifyTechOnRevokeCancel;
		}

		public void setNotifyTechOnRevokeCancel(boolean notifyTechOnRevokeCancel) {
			this.notifyTechOnRevokeCancel = notifyTechOnRevokeCancel;
		}

		public boolean getNotifyTechOnRequestCanceled() {
			return notifyTechOnRequestCanceled;
		}

		public void setNotifyTechOnRequestCanceled(boolean notifyTechOnRequestCanceled) {
			this.notifyTechOnRequestCanceled = notifyTechOnRequestCanceled;
		}

		/**
		 * From here on the boolean read methods use the is prefix instead of get. Both forms map
		 * to the same property names under JavaBeans naming, but Java callers must use the method
		 * name each pair actually declares.
		 */
		public boolean isNotifyApprOnApprovalClarificationReply() {
			return notifyApprOnApprovalClarificationReply;
		}

		/**
		 * The parameter list wraps onto the next line only for layout. The method is still a plain
		 * primitive setter, with the same unboxing rule as the other boolean setters.
		 */
		public void setNotifyApprOnApprovalClarificationReply(
				boolean notifyApprOnApprovalClarificationReply) {
			this.notifyApprOnApprovalClarificationReply = notifyApprOnApprovalClarificationReply;
		}

		public boolean isNotifyReqOnApprovalClarificationReply() {
			return notifyReqOnApprovalClarificationReply;
		}

		public void setNotifyReqOnApprovalClarificationReply(
				boolean notifyReqOnApprovalClarificationReply) {
			this.notifyReqOnApprovalClarificationReply = notifyReqOnApprovalClarificationReply;
		}

		public boolean isNotifyNewReqOnPendingClarification() {
			return notifyNewReqOnPendingClarification;
		}

		public void setNotifyNewReqOnPendingClarification(
				boolean notifyNewReqOnPendingClarification) {
			this.notifyNewReqOnPendingClarification = notifyNewReqOnPendingClarification;
		}

		/**
		 * The last flag follows the same is-prefix pattern as the three above it, and it starts
		 * false until this setter is called.
		 */
		public boolean isNotifyReqOnApprovalClarificationAdd() {
			return notifyReqOnApprovalClarificationAdd;
		}

		public void setNotifyReqOnApprovalClarificationAdd(
				boolean notifyReqOnApprovalClarificationAdd) {
			this.notifyReqOnApprovalClarificationAdd = notifyReqOnApprovalClarificationAdd;
		}
}

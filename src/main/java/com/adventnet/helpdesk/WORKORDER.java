package com.adventnet.helpdesk;

/**
 * Valid Constants for cols
 */
public final class WORKORDER
{

	/**
	 * Holds only constant names and positions for the WorkOrder table, so it is never
	 * instantiated.
	 */
	private WORKORDER()
	{

	}
	/**
	 * The name of the table
	 */
	public static final String TABLE = "WorkOrder";

	/**
	 * WorkOrderID
	 */
	public static final String WORKORDERID = "WORKORDERID";

	/**
	 * Value 1 
	 */
	public static final int WORKORDERID_IDX = 1;

	/**
	 * Requester ID
	 */
	public static final String REQUESTERID = "REQUESTERID";

	/**
	 * Value 2 
	 */
	public static final int REQUESTERID_IDX = 2;

	/**
	 * On behalf of ID
	 */
	public static final String OBOID = "OBOID";

	/**
	 * Value 3 
	 */
	public static final int OBOID_IDX = 3;

	/**
	 * CreatedByID
	 */
	public static final String CREATEDBYID = "CREATEDBYID";

	/**
	 * Value 4 
	 */
	public static final int CREATEDBYID_IDX = 4;

	/**
	 * Workorder Created Time
	 */
	public static final String CREATEDTIME = "CREATEDTIME";

	/**
	 * Value 5 
	 */
	public static final int CREATEDTIME_IDX = 5;

	/**
	 * Workorder Responded Time
	 */
	public static final String RESPONDEDTIME = "RESPONDEDTIME";

	/**
	 * Value 6 
	 */
	public static final int RESPONDEDTIME_IDX = 6;

	/**
	 * Workorder Due
	 */
	public static final String DUEBYTIME = "DUEBYTIME";

	/**
	 * Value 7 
	 */
	public static final int DUEBYTIME_IDX = 7;

	/**
	 * Complete Time
	 */
	public static final String COMPLETEDTIME = "COMPLETEDTIME";

	/**
	 * Value 8 
	 */
	public static final int COMPLETEDTIME_IDX = 8;

	/**
	 * The total time spent on the request
	 */
	public static final String TIMESPENTONREQ = "TIMESPENTONREQ";

	/**
	 * Value 9 
	 */
	public static final int TIMESPENTONREQ_IDX = 9;

	/**
	 * Total Unassigned Time
	 */
	public static final String TOTALUNASSIGNEDTIME = "TOTALUNASSIGNEDTIME";

	/**
	 * Value 10 
	 */
	public static final int TOTALUNASSIGNEDTIME_IDX = 10;

	/**
	 * Total Workorder On Hold Time
	 */
	public static final String ONHOLDTIME = "ONHOLDTIME";

	/**
	 * Value 11 
	 */
	public static final int ONHOLDTIME_IDX = 11;

	/**
	 * Workorder Age after Resolution Due Violation
	 */
	public static final String AGEAFTERVIOLATION = "AGEAFTERVIOLATION";

	/**
	 * Value 12 
	 */
	public static final int AGEAFTERVIOLATION_IDX = 12;

	/**
	 * Workorder Age after SLA Response Violation
	 */
	public static final String AGEAFTERSLARESPONSEVIOLATION = "AGEAFTERSLARESPONSEVIOLATION";

	/**
	 * Value 13 
	 */
	public static final int AGEAFTERSLARESPONSEVIOLATION_IDX = 13;

	/**
	 * Workorder Title
	 */
	public static final String TITLE = "TITLE";

	/**
	 * Value 14 
	 */
	public static final int TITLE_IDX = 14;

	/**
	 * Workorder Description
	 */
	public static final String DESCRIPTION = "DESCRIPTION";

	/**
	 * Value 15 
	 */
	public static final int DESCRIPTION_IDX = 15;

	/**
	 * Workorder Mode
	 */
	public static final String MODEID = "MODEID";

	/**
	 * Value 16 
	 */
	public static final int MODEID_IDX = 16;

	/**
	 * ID of SLA
	 */
	public static final String SLAID = "SLAID";

	/**
	 * Value 17 
	 */
	public static final int SLAID_IDX = 17;

	/**
	 * Sits between SLAID and OLAID, so it takes position 18 and pushes OLAID to 19. Each _IDX
	 * value here is the 1-based position of the column named just above it, and the values run 1
	 * to 55 with no gaps. Inserting a column in the middle means renumbering every _IDX that
	 * follows it.
	 */
	public static final String SERVICESLA_ASSOCIATION = "SERVICESLA_ASSOCIATION";

	/**
	 * Value 18 
	 */
	public static final int SERVICESLA_ASSOCIATION_IDX = 18;

	/**
	 * ID of OLA
	 */
	public static final String OLAID = "OLAID";

	/**
	 * Value 19 
	 */
	public static final int OLAID_IDX = 19;

	/**
	 * Asset ID 
	 */
	public static final String ASSETID = "ASSETID";

	/**
	 * Value 20 
	 */
	public static final int ASSETID_IDX = 20;

	/**
	 * ID of the Department
	 */
	public static final String DEPTID = "DEPTID";

	/**
	 * Value 21 
	 */
	public static final int DEPTID_IDX = 21;

	/**
	 * ID of the Site
	 */
	public static final String SITEID = "SITEID";

	/**
	 * Value 22 
	 */
	public static final int SITEID_IDX = 22;

	/**
	 * AutoClose Time
	 */
	public static final String AUTOCLOSETIME = "AUTOCLOSETIME";

	/**
	 * Value 23 
	 */
	public static final int AUTOCLOSETIME_IDX = 23;

	/**
	 * Close By Denial
	 */
	public static final String CLOSEDBYDENIAL = "CLOSEDBYDENIAL";

	/**
	 * Value 24 
	 */
	public static final int CLOSEDBYDENIAL_IDX = 24;

	/**
	 * Close Authkey
	 */
	public static final String CLOSEAUTHKEY = "CLOSEAUTHKEY";

	/**
	 * Value 25 
	 */
	public static final int CLOSEAUTHKEY_IDX = 25;

    /**
	 * Parent workorder or Not
	 */
	public static final String ISPARENT = "ISPARENT";

	/**
	 * Value 26 
	 */
	public static final int ISPARENT_IDX = 26;

	/**
	 * Template ID
	 */
	public static final String TEMPLATEID = "TEMPLATEID";

	/**
	 * Value 27 
	 */
	public static final int TEMPLATEID_IDX = 27;

	/**
	 * Service ID
	 */
	public static final String SERVICEID = "SERVICEID";

	/**
	 * Value 28
	 */
	public static final int SERVICEID_IDX = 28;

	/**
	 * IS_CATALOG_TEMPLATE
	 */
	public static final String IS_CATALOG_TEMPLATE = "IS_CATALOG_TEMPLATE";

	/**
	 * Value 29
	 */
	public static final int IS_CATALOG_TEMPLATE_IDX = 29;
	/**
	 * The recommended template ID
	 */
	public static final String RECOMMEND_TEMPLATEID = "RECOMMEND_TEMPLATEID";
        
        /**
	 * Value 30
	 */
	public static final int RECOMMEND_TEMPLATEID_IDX = 30;
        
        /**
	 * First Response DueByTime
	 */
	public static final String FR_DUETIME = "FR_DUETIME";
        
        /**
	 * Value 31
	 */
	public static final int FR_DUETIME_IDX = 31;
        /**
	 * Workorder with change in place
	 */
	public static final String HASCHANGE = "HASCHANGE";
        
	/**
	 * Value 32
	 */
	public static final int HASCHANGE_IDX = 32;
	/**
	 * Workorder with cause by change in place
	 */
	public static final String HASCAUSEDBYCHANGE = "HASCAUSEDBYCHANGE";
        
	/**
	 * Value 33
	 */
	public static final int HASCAUSEDBYCHANGE_IDX = 33;

    /**
	 * Workorder with Problem in place
	 */
	public static final String HASPROBLEM = "HASPROBLEM";
        
	/**
	 * Value 34
	 */
	public static final int HASPROBLEM_IDX = 34;
	/**
	 * Workorder with Any dependency in place
	 */
	public static final String HASDEPENDENCY = "HASDEPENDENCY";
        
	/**
	 * Value 35
	 */
	public static final int HASDEPENDENCY_IDX = 35;
	/**
	 * Workorder with Any SurveyStatus in place
	 */
	public static final String SURVEYSTATUS = "SURVEYSTATUS";
        
	/**
	 * Value 36
	 */
	public static final int SURVEYSTATUS_IDX = 36;
        
        /**
	 * Workorder with Any HASDRAFT in place
	 */
	public static final String HASDRAFT = "HASDRAFT";
        
	/**
	 * Value 37
	 */
	public static final int HASDRAFT_IDX = 37;
        
        /**
         * Position 38, right after HASDRAFT at 37. Each name string matches its constant name
         * exactly, and callers may use either the name or the position.
         */
        public static final String RESOLVEDTIME = "RESOLVEDTIME";
        /**
	 * Value 38
	 */
	public static final int RESOLVEDTIME_IDX = 38;
        
        /**
         * Position 39. Lookups by position stay correct only while these numbers follow the
         * table's column order.
         */
        public static final String REOPENEDTIME = "REOPENEDTIME";
        /**
	 * Value 39
	 */
	public static final int REOPENEDTIME_IDX = 39;

	/**
	 * Workorder with Ola Duetime
	 */
	public static final String OLA_DUETIME = "OLA_DUETIME";
        
	/**
	 * Value 40
	 */
	public static final int OLA_DUETIME_IDX = 40;
	/**
	 * Workorder with Project
	 */
	public static final String HASPROJECT = "HASPROJECT";
        
	/**
	 * Value 41
	 */
	public static final int HASPROJECT_IDX = 41;
	/**
	 * HDID
	 */
	public static final String HELPDESKID = "HELPDESKID";
        
	/**
	 * Value 42
	 */
	public static final int HELPDESKID_IDX = 42;

	/**
	 * Workorder SharedStatus
	 */
	public static final String ISSHARED = "ISSHARED";
        
	/**
	 * Value 43
	 */
	public static final int ISSHARED_IDX = 43;
	
	/**
	 * Service Cost
	 */
	public static final String SERVICE_COST = "SERVICE_COST";
        
	/**
	 * Value 44
	 */
	public static final int SERVICE_COST_IDX = 44;
	
	/**
	 * Total Cost
	 */
	public static final String TOTAL_COST = "TOTAL_COST";
        
	/**
	 * Value 45
	 */
	public static final int TOTAL_COST_IDX = 45;

	/**
	 * Has Resolution Attachment
	 */
	public static final String HASRESOLUTIONATTACHMENT = "HASRESOLUTIONATTACHMENT";
	
        
	/**
	 * Value 46
	 */
	public static final int HASRESOLUTIONATTACHMENT_IDX = 46;
	
	 /**
	 * Has PO created
	 */
	public static final String HASPO = "HASPO";
	
        /**
	 * Value 47
	 */
	public static final int HASPO_IDX = 47;
	
	 /**
	 * Has PR created
	 */
	public static final String HASPR = "HASPR";
        
        /**
	 * Value 48
	 */
	public static final int HASPR_IDX = 48;
   
   /**
    * The scheduled start time of the request
   */
      public static final String SCHEDULEDSTARTTIME="SCHEDULEDSTARTTIME";
   
         /**
	 * Value 49
	 */
	public static final int SCHEDULEDSTARTTIME_IDX = 49;
      /**
    * The scheduled end time of the request
   */
      public static final String SCHEDULEDENDTIME="SCHEDULEDENDTIME";
         /**
	 * Value 50
	 */
	public static final int SCHEDULEDENDTIME_IDX = 50;

    /**
     * Position 51, following SCHEDULEDENDTIME at 50.
     */
    public static final String ENCRYPTEDURLID = "ENCRYPTEDURLID";
        /**
	 * Value 51
	 */
	public static final int ENCRYPTEDURLID_IDX = 51;
        
     /**
      * Position 52.
      */
     public static final String RESPONSE_TIMESPENT = "RESPONSE_TIMESPENT";
        /**
	 * Value 52
	 */
	public static final int RESPONSE_TIMESPENT_IDX = 52;   
        
     /**
      * Position 53. The last column, ACTUAL_SLA_RESPONSE_TIME, is at 55, so a new column appended
      * at the end takes 56.
      */
     public static final String OUTSIDE_OPERATIONAL_HOUR = "OUTSIDE_OPERATIONAL_HOUR";
        /**
	 * Value 53
	 */
	public static final int OUTSIDE_OPERATIONAL_HOUR_IDX = 53; 
        
        /*
         * The actual resolution SLA time.
         */
        public static final String ACTUAL_SLA_RESOLUTION_TIME = "ACTUAL_SLA_RESOLUTION_TIME";
        /**
	 * Value 54
	 */
	public static final int ACTUAL_SLA_RESOLUTION_TIME_IDX = 54; 
        
          /*
         * The actual response SLA time.
         */
        public static final String ACTUAL_SLA_RESPONSE_TIME = "ACTUAL_SLA_RESPONSE_TIME";
        /**
	 * Value 55
	 */
	public static final int ACTUAL_SLA_RESPONSE_TIME_IDX = 55; 
}

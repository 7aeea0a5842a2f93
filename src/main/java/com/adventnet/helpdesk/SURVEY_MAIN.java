/*
 * Constants that pair each column name of the Survey_Main table with a fixed position number, from
 * SURVEYID at 1 to HELPDESKID at 18, so callers can refer to a column by name or by position.
 */
package com.adventnet.helpdesk;

/**
 * Valid Constants for cols
 */
public final class SURVEY_MAIN
{

	/**
	 * The constructor is private and the class is final, so it only supplies static constants and
	 * can never be instantiated or subclassed.
	 */
	private SURVEY_MAIN()
	{

	}
	/**
	 * The name of the table
	 */
	public static final String TABLE = "Survey_Main";

	/**
	 * Each column has two constants: its name as a string and its position, which starts at 1 and
	 * rises by one per column in declaration order. If a column is added or moved, every later
	 * _IDX value must be renumbered so the positions stay contiguous.
	 */
	public static final String SURVEYID = "SURVEYID";

	/**
	 * Value 1 
	 */
	public static final int SURVEYID_IDX = 1;

	public static final String SURVEYNAME = "SURVEYNAME";

	/**
	 * Value 2 
	 */
	public static final int SURVEYNAME_IDX = 2;

	public static final String QUERYID = "QUERYID";

	/**
	 * Value 3 
	 */
	public static final int QUERYID_IDX = 3;

	public static final String OWNERID = "OWNERID";

	/**
	 * Value 4 
	 */
	public static final int OWNERID_IDX = 4;

	public static final String STATUSID = "STATUSID";

	/**
	 * Value 5 
	 */
	public static final int STATUSID_IDX = 5;

	public static final String TYPEID = "TYPEID";

	/**
	 * Value 6 
	 */
	public static final int TYPEID_IDX = 6;

	public static final String STARTTIME = "STARTTIME";

	/**
	 * Value 7 
	 */
	public static final int STARTTIME_IDX = 7;

	public static final String ENDTIME = "ENDTIME";

	/**
	 * Value 8 
	 */
	public static final int ENDTIME_IDX = 8;

	public static final String LASTSURVEYTIME = "LASTSURVEYTIME";

	/**
	 * Value 9 
	 */
	public static final int LASTSURVEYTIME_IDX = 9;

	public static final String LOOPINTERVAL = "LOOPINTERVAL";

	/**
	 * Value 10 
	 */
	public static final int LOOPINTERVAL_IDX = 10;

	public static final String SURVEYMODE = "SURVEYMODE";

	/**
	 * Value 11 
	 */
	public static final int SURVEYMODE_IDX = 11;

	public static final String PCTUSER = "PCTUSER";

	/**
	 * Value 12 
	 */
	public static final int PCTUSER_IDX = 12;

	public static final String VALID_RESPONSES = "VALID_RESPONSES";

	/**
	 * Value 13 
	 */
	public static final int VALID_RESPONSES_IDX = 13;

	public static final String MODULE = "MODULE";

	/**
	 * Value 14 
	 */
	public static final int MODULE_IDX = 14;

	public static final String IS_COMMENTS_REQUIRED = "IS_COMMENTS_REQUIRED";

	/**
	 * Value 15 
	 */
	public static final int IS_COMMENTS_REQUIRED_IDX = 15;

	public static final String IS_COMMENTS_MANDATORY = "IS_COMMENTS_MANDATORY";

	/**
	 * Value 16 
	 */
	public static final int IS_COMMENTS_MANDATORY_IDX = 16;

	public static final String CREATEDTIME = "CREATEDTIME";

	/**
	 * Value 17 
	 */
	public static final int CREATEDTIME_IDX = 17;

	/**
	 * HELPDESKID is the last column, so 18 is the highest position this table uses.
	 */
	public static final String HELPDESKID = "HELPDESKID";

	/**
	 * Value 18 
	 */
	public static final int HELPDESKID_IDX = 18;

}

package com.calvodex.servicedesk.utils;

/** Feature switches of this build. */
public class FeatureConfigurator {

	/** The FAFR setting for the mobile app on MSP/SCP editions; not served in this build. */
	public static boolean IS_FAFR_API_FOR_MOBILE_ENABLED = false;

	/** The backup-approver home view on MSP/SCP editions; not served in this build. */
	public static boolean IS_BACKUP_APPROVER_ENABLED = false;
}

package com.calvodex.servicedesk.sdpapi;

/**
 * An error of the v2 API executors (declared by their performOperation).
 */
public class SDPAPIException extends Exception {
}

package com.calvodex.sdpod.v3api.bean;

/** A statement (step) of a workflow: {"id", "type", ...}. */
public class StatementBean extends EntityBeanObject {
}

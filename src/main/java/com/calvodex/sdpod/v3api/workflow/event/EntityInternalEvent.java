package com.calvodex.sdpod.v3api.workflow.event;

/** An event raised inside the product (not by a user's request) that starts a workflow; callers may pass none. */
public class EntityInternalEvent {
}

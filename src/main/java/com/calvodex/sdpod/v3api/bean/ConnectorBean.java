package com.calvodex.sdpod.v3api.bean;

/** A connector of a workflow: {"source": {"statement_id", "source_port"}, "target": {"statement_id", "target_port"}}. */
public class ConnectorBean extends EntityBeanObject {
}

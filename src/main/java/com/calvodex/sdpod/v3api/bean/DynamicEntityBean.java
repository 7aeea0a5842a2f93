package com.calvodex.sdpod.v3api.bean;

/** A bean whose fields come from the entity definition only; typed beans extend it. */
public class DynamicEntityBean extends EntityBeanObject {
}

package com.calvodex.sdpod.v3api.bean;

/** A service catalog category. */
public class ServiceCategoryBean extends EntityBeanObject {
}

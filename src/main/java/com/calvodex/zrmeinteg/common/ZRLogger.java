package com.calvodex.zrmeinteg.common;

/** The integrations' logger type; its callers only declare fields of it. */
public class ZRLogger {
}

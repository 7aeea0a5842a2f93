/*
 * An empty serializable base class; its subclasses declare the setters that the dispatcher fills
 * from request parameters.
 */
package com.calvodex.servicedesk.mvc;

import java.io.Serializable;

/**
 * Base of the form beans that the action layer fills from request parameters.
 */
public abstract class ActionForm implements Serializable {

	private static final long serialVersionUID = 1L;
}

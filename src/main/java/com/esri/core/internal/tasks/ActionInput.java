/*
 * Adds nothing to TaskParameters; it only gives the type another name.
 */
package com.esri.core.internal.tasks;

/**
 * Task parameters under the name the locator tasks use.
 */
public abstract class ActionInput extends TaskParameters {

	private static final long serialVersionUID = 1L;
}

/*
 * A checked exception, with or without a message, declared by FeatureTable's update methods.
 */
package com.esri.core.table;

public class TableException extends Exception {
	public TableException() {
		super();
	}
	public TableException(String message) {
		super(message);
	}
}

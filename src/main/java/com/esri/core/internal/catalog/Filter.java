/*
 * Holds the one item type that a result cursor keeps.
 */
package com.esri.core.internal.catalog;

/**
 * Keeps the items of one type in a result cursor.
 */
public class Filter {

	/** The type kept; null keeps items of no known type. */
	Item.ItemType itemType;

	public Filter(Item.ItemType itemType) {
		this.itemType = itemType;
	}
}

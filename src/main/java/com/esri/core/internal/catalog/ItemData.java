/*
 * One-method interface returning the Item for an implementing object.
 */
package com.esri.core.internal.catalog;

public interface ItemData {

    Item getInfo();

}

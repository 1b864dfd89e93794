/*
 * Declares the one operation all symbols share, writing the symbol as JSON text.
 */
package com.esri.core.symbol;

import java.io.Serializable;

/**
 * What draws a feature. Its JSON is the REST symbol JSON.
 */
public interface Symbol extends Serializable {

	String toJson();
}

/*
 * A package-private base for geoprocessing inputs that adds nothing to TaskParameters.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskParameters;

/** The input of the geoprocessing tasks. */
abstract class GPBasicTaskParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;
}

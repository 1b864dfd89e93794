/*
 * Wraps a GenerateRendererParameters built from a classification definition. Every public getter
 * and setter reads or writes that wrapped object. GenerateRendererTask reads it through the
 * package-private getParams.
 */
package com.esri.core.tasks.ags;

import com.esri.core.internal.tasks.ags.generaterenderer.GenerateRendererParameters;
import com.esri.core.renderer.ClassificationDefinition;

public class GenerateRendererTaskParameters {
	
	ClassificationDefinition classificationDef;

	private GenerateRendererParameters _params;

	public GenerateRendererTaskParameters(ClassificationDefinition classificationDefinition) {
		_params=new GenerateRendererParameters(classificationDefinition);
	}

	public ClassificationDefinition getClassificationDef() {
		return _params.getClassificationDefinition();
	}

	/**
	 * Returns the live wrapped object, so setters called after a task is created still change what
	 * that task sends.
	 */
	GenerateRendererParameters getParams() {
		return _params;
	}

	public String getWhere() {
		return _params.getWhere();
	}

	public void setClassificationDef(ClassificationDefinition classificationDef) {
		_params.setClassificationDefinition(classificationDef);
	}

	public void setWhere(String where) {
		_params.setWhere(where);
	}

}

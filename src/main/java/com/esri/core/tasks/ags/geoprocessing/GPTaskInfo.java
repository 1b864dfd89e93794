/*
 * Holds the description of one geoprocessing task as read from a service's JSON. The top-level
 * fromJson walks the object field by field and hands each element of the parameters array to
 * GPParameterInfo.fromJson, which maps string codes onto the nested enums and a GPParameter
 * subclass. fromUrl fetches the JSON through RequestHandler and feeds the parser straight into
 * fromJson. Fields are written only through the protected setters during parsing, and the getters
 * return them as stored, arrays included.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Definition of geoprocessing Task 
 * */
public class GPTaskInfo {

	/**
	 * Each constant carries the service's string code, which toString returns.
	 */
	public enum ExecutionType {
		ESRI_EXECUTION_TYPE_ASYNCHRONOUS("esriExecutionTypeAsynchronous"), ESRI_EXECUTION_TYPE_SYNCHRONOUS("esriExecutionTypeSynchronous");

		String value;

		private ExecutionType(String v) {
			value = v;
		}
		
		/**
		 * Matches case-insensitively. An unrecognised code yields null, while the other enums here
		 * fall back to a default, and a null argument throws NullPointerException.
		 */
		static ExecutionType fromString(String v) {
			ExecutionType type = null;
			if (v.equalsIgnoreCase("esriExecutionTypeSynchronous")) {
				type = ExecutionType.ESRI_EXECUTION_TYPE_SYNCHRONOUS;
			}

			if (v.equalsIgnoreCase("esriExecutionTypeAsynchronous")) {
				type = ExecutionType.ESRI_EXECUTION_TYPE_ASYNCHRONOUS;
			}

			return type;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Description of one task parameter, built by fromJson. The data type is held as the
	 * GPParameter subclass rather than the raw code.
	 */
	public static class GPParameterInfo {
		private String _category;
		private Class _dataType;
		private String _displayName;
		private String _name;
		private String[] _choiceList;
		private GPParameter _defaultValue;
		private ParamDirection _direction;
		private ParamType _type;

		/**
		 * Expects the parser on the object's opening brace. Each pass reads a field name, steps to
		 * its value, and then either stores it or calls skipChildren. skipChildren jumps over a
		 * nested object or array, so an unknown field cannot derail the loop; scalar values need
		 * no skipping.
		 */
		public static GPParameterInfo fromJson(JsonParser jp) throws IOException {
			if (!JsonUtil.isObjectStart(jp)) {
				throw new EsriServiceException("Unable to parse the Response for this GPParameterInfo.");
			}

			GPParameterInfo paramInfo = new GPParameterInfo();
			GPParameter defaultValue = null;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String attributeName = jp.getCurrentName();
				jp.nextToken();
				if ("name".equals(attributeName)) {
					paramInfo.setName(jp.getText().trim());
				} else if ("dataType".equals(attributeName)) {
					paramInfo.setDataType(jp.getText());
				} else if ("displayName".equals(attributeName)) {
					paramInfo.setDisplayName(jp.getText().trim());
				} else if ("direction".equals(attributeName)) {
					paramInfo.setDirection(ParamDirection.fromString(jp.getText()));
				} else if ("defaultValue".equals(attributeName)) {
					// A default given as a scalar or an array is skipped, leaving no default
					// value.
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						defaultValue = GPParameter.createFromJson(jp);
						paramInfo.setDefaultValue(defaultValue);
					} else {
						jp.skipChildren();
					}
				} else if ("parameterType".equals(attributeName)) {
					paramInfo.setParameterType(ParamType.fromString(jp.getText()));
				} else if ("category".equals(attributeName)) {
					paramInfo.setCategory(jp.getText());
				} else if ("choiceList".equals(attributeName)) {
					// Only string entries are kept. Nested values are skipped and numbers or
					// booleans are dropped, so the result can be shorter than the JSON array.
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
						List<String> choices = new ArrayList<String>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
								choices.add(jp.getText());
							} else {
								jp.skipChildren();
							}
						}
						paramInfo.setChoiceList(choices.toArray(new String[0]));
					}
				} else {
					jp.skipChildren();
				}
			}
			
			// Done after the loop because "name" may appear after "defaultValue" in the JSON, so
			// the name is only certain once the whole object has been read.
			if (defaultValue != null) {
				defaultValue.setParamName(paramInfo.getName());
			}
			return paramInfo;
		}

		public String getCategory() {
			return _category;
		}

		/**
		 * Null when the JSON had no array choiceList.
		 */
		public String[] getChoiceList() {
			return _choiceList;
		}

		/**
		 * One of the GPParameter subclasses chosen in setDataType, or null if no code matched.
		 */
		public Class getDataType() {
			return _dataType;
		}

		public GPParameter getDefaultValue() {
			return _defaultValue;
		}

		public ParamDirection getDirection() {
			return _direction;
		}

		public String getDisplayName() {
			return _displayName;
		}

		public String getName() {
			return _name;
		}

		public ParamType getParameterType() {
			return _type;
		}

		protected void setCategory(String category) {
			_category = category;
		}

		protected void setChoiceList(String[] choiceList) {
			_choiceList = choiceList;
		}

		/**
		 * Picks the first type whose name occurs anywhere in the code, so the order of the tests
		 * matters. "GPRasterDataLayer" contains "GPRasterData", hence the exclusion: that code
		 * fails the GPRasterData test and falls through to the next branch. A code matching none
		 * leaves the previous type in place, which is null for a fresh object. A null code throws
		 * NullPointerException.
		 */
		protected void setDataType(String dataType) {
			if (dataType.contains("GPBoolean")) {
				_dataType = GPBoolean.class;
			} else if (dataType.contains("GPDataFile")) {
				_dataType = GPDataFile.class;
			} else if (dataType.contains("GPDate")) {
				_dataType = GPDate.class;
			} else if (dataType.contains("GPDouble")) {
				_dataType = GPDouble.class;
			} else if (dataType.contains("GPFeatureRecordSetLayer")) {
				_dataType = GPFeatureRecordSetLayer.class;
			} else if (dataType.contains("GPLinearUnit")) {
				_dataType = GPLinearUnit.class;
			} else if (dataType.contains("GPLong")) {
				_dataType = GPLong.class;
			} else if (dataType.contains("GPMapImage")) {
				_dataType = GPMapImage.class;
			} else if (dataType.contains("GPRasterData") && !dataType.contains("GPRasterDataLayer")) {
				_dataType = GPRasterData.class;
			} else if (dataType.contains("GPRasterDataLayer")) {
				_dataType = GPRasterDataLayer.class;
			} else if (dataType.contains("GPRecordSet")) {
				_dataType = GPRecordSet.class;
			} else if (dataType.contains("GPString")) {
				_dataType = GPString.class;
			}
		}

		protected void setDefaultValue(GPParameter defaultValue) {
			_defaultValue = defaultValue;
		}

		protected void setDirection(ParamDirection direction) {
			_direction = direction;
		}

		protected void setDisplayName(String displayName) {
			_displayName = displayName;
		}

		protected void setName(String name) {
			_name = name;
		}

		protected void setParameterType(ParamType type) {
			_type = type;
		}
	}

	public enum ParamDirection {
		ESRI_GP_PARAMETER_DIRECTION_INPUT("esriGPParameterDirectionInput"), ESRI_GP_PARAMETER_DIRECTION_OUTPUT(
				"esriGPParameterDirectionOutput");

		String value;

		private ParamDirection(String v) {
			value = v;
		}

		/**
		 * Anything other than the output code, compared case-insensitively, is read as input.
		 */
		static ParamDirection fromString(String v) {
			ParamDirection dir = ParamDirection.ESRI_GP_PARAMETER_DIRECTION_INPUT;
			if (v.equalsIgnoreCase("esriGPParameterDirectionOutput")) {
				dir = ParamDirection.ESRI_GP_PARAMETER_DIRECTION_OUTPUT;
			}

			return dir;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	public enum ParamType {
		ESRI_GP_PARAMETER_TYPE_REQUIRED("esriGPParameterTypeRequired"), ESRI_GP_PARAMETER_TYPE_OPTIONAL(
				"esriGPParameterTypeOptional"), ESRI_GP_PARAMETER_TYPE_DERIVED("esriGPParameterTypeDerived");

		String value;

		private ParamType(String v) {
			value = v;
		}

		/**
		 * Unrecognised codes default to required. A null code throws NullPointerException.
		 */
		static ParamType fromString(String v) {
			ParamType type = ParamType.ESRI_GP_PARAMETER_TYPE_REQUIRED;
			if (v.equalsIgnoreCase("esriGPParameterTypeOptional")) {
				type = ParamType.ESRI_GP_PARAMETER_TYPE_OPTIONAL;
			}

			if (v.equalsIgnoreCase("esriGPParameterTypeDerived")) {
				type = ParamType.ESRI_GP_PARAMETER_TYPE_DERIVED;
			}

			return type;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}

	private ExecutionType _execType;
	private String _category;
	private String _helpUrl;
	private String _displayName;
	private GPParameterInfo[] _parameterInfo;
	private String _name;

	/**
	 * Same loop shape as GPParameterInfo.fromJson: unknown fields are skipped, and non-object
	 * entries in the parameters array are skipped. Only an array value for parameters is read.
	 * Unlike the parameter info, names here are stored untrimmed.
	 */
	public static GPTaskInfo fromJson(JsonParser jp) throws IOException {
		if (!JsonUtil.isObjectStart(jp)) {
			throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");
		}

		GPTaskInfo taskInfo = new GPTaskInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String attributeName = jp.getCurrentName();
			jp.nextToken();

			if ("name".equals(attributeName)) {
				taskInfo.setName(jp.getText());
			} else if ("displayName".equals(attributeName)) {
				taskInfo.setDisplayName(jp.getText());
			} else if ("category".equals(attributeName)) {
				taskInfo.setCategory(jp.getText());
			} else if ("helpUrl".equals(attributeName)) {
				taskInfo.setHelpUrl(jp.getText());
			} else if ("executionType".equals(attributeName)) {
				taskInfo.setExecutionType(ExecutionType.fromString(jp.getText()));
			} else if ("parameters".equals(attributeName)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					List<GPParameterInfo> params = new ArrayList<GPParameterInfo>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
							params.add(GPParameterInfo.fromJson(jp));
						} else {
							jp.skipChildren();
						}
					}

					taskInfo.setParameters(params.toArray(new GPParameterInfo[0]));
				}
			} else {
				jp.skipChildren();
			}
		}
		
		return taskInfo;
	}

	/**
	 * Sends no request parameters and no request config.
	 */
	public static GPTaskInfo fromUrl(String url) throws IOException {
		JsonParser parser = RequestHandler.getJsonParser(url, (Map) null);
		return GPTaskInfo.fromJson(parser);
	}

	/**
	 * Same as the other fromUrl, but builds the request config from the URL and the given
	 * credentials.
	 */
	public static GPTaskInfo fromUrl(String url, UserCredentials credentials) throws IOException {
		JsonParser parser = RequestHandler.getJsonParser(url, null, RequestConfig
				.create(url, credentials));
		return GPTaskInfo.fromJson(parser);
	}

	public String getCategory() {
		return _category;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public ExecutionType getExecutionType() {
		return _execType;
	}

	public String getHelpUrl() {
		return _helpUrl;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller are seen by this object.
	 */
	public GPParameterInfo[] getParameters() {
		return _parameterInfo;
	}

	protected void setCategory(String category) {
		_category = category;
	}

	protected void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	protected void setExecutionType(ExecutionType execType) {
		_execType = execType;
	}

	protected void setHelpUrl(String helpUrl) {
		_helpUrl = helpUrl;
	}

	protected void setName(String name) {
		_name = name;
	}

	protected void setParameters(GPParameterInfo[] parameters) {
		_parameterInfo = parameters;
	}
}

/*
 * Reads one locator field description from a JSON object into a plain holder of name, alias,
 * required flag and type. The static fromJson is the only place in the shown code that calls the
 * package-private setters.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents data for a locator available field.
 */
public class LocatorFieldInfo {
	private String alias;

	private String name;

	private boolean required;

	private String type;

	/**
	 * Fails with EsriServiceException unless the JsonUtil.isObjectStart check passes for the
	 * parser. Keys absent from the JSON leave their fields null, and required stays false.
	 */
	static LocatorFieldInfo fromJson(JsonParser parser)
			throws IOException {
		LocatorFieldInfo info = new LocatorFieldInfo();
		if( !JsonUtil.isObjectStart( parser))
		{
			throw new EsriServiceException("This response cannot be parsed.");
		}

		while (parser.nextToken() != JsonToken.END_OBJECT) {

			String attr = parser.getCurrentName();
			// Moves from the field name to its value, so the getters below read the value token.
			parser.nextToken();
			if ("name".equals(attr)) {
				info.setName(parser.getText());
			} else if ("alias".equals(attr)) {
				info.setAlias(parser.getText());
			} else if ("required".equals(attr)) {
				info.setRequired(parser.getBooleanValue());
			} else if ("type".equals(attr)) {
				info.setType(parser.getText());
			} else {
				// Skips a whole nested object or array, so the next nextToken lands on the
				// following field name.
				parser.skipChildren();
			}
		}

		return info;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public boolean isRequired()
	{
		return required;
	}

	void setAlias(String alias)
	{
		this.alias = alias;
	}

	void setName(String name)
	{
		this.name = name;
	}

	void setRequired(boolean required)
	{
		this.required = required;
	}

	void setType(String type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "LocatorFieldInfo [alias=" + alias + ", name=" + name + ", required=" + required + ", type=" + type
				+ "]";
	}
}

package com.esri.core.symbol.advanced;

/**
 * An un-supported class used to hold information about metadata filters in a
 * symbol dictionary.
 * 
 */
@Deprecated
public class SymbolDictionaryFilter {
	private String name;
	private String value;
	
	/**
	 * Equality uses name and value, and two nulls count as equal. hashCode uses the same fields,
	 * so List.remove and hash collections agree.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass is used, so an instance of a subclass never equals an instance of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SymbolDictionaryFilter other = (SymbolDictionaryFilter) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!value.equals(other.value)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the name of the filter.
	 * 
	 * @return filter name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the might-contain value for the filter.
	 * 
	 * @return filter value.
	 */
	public String getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/**
	 * Sets the name of the filter.
	 * 
	 * @param name
	 *            the name filter to be set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the might-contain value for the filter.
	 * 
	 * @param value
	 *            the filter value to be set.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}

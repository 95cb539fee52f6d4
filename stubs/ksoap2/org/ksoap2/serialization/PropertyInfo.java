/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that DataService calls.
 */
package org.ksoap2.serialization;

/**
 * One named value of a SoapObject.
 */
public class PropertyInfo {
	String name;
	Object value;
	Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The XML schema type written for the value when the envelope is not in .NET style. */
	public void setType(Object type) {
		this.type = type;
	}
}

/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that DataService calls.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named element with ordered, named properties: a request's method call, or a struct read from
 * an answer.
 */
public class SoapObject {
	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName(name);
		propertyInfo.setValue(value);
		return addProperty(propertyInfo);
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/** Throws a RuntimeException when no property has that name. */
	public Object getProperty(String name) {
		for (PropertyInfo propertyInfo : properties)
			if (propertyInfo.name.equals(name))
				return propertyInfo.value;
		throw new RuntimeException("illegal property: " + name);
	}
}

/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that DataService calls.
 */
package org.ksoap2.serialization;

import java.util.Date;
import javax.xml.datatype.DatatypeFactory;

/**
 * Once registered, values typed xsd:dateTime in an answer are read as java.util.Date.
 */
public class MarshalDate {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.marshals.put("dateTime", this);
	}

	Object read(String text) throws Exception {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
	}
}

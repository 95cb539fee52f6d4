/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that DataService calls.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a SoapObject as a SOAP 1.1 request and reads an answer back into Java objects.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

	/** .NET style: the method's namespace is the default one, and no value carries xsi:type. */
	public boolean dotNet;
	final Map<String, MarshalDate> marshals = new HashMap<String, MarshalDate>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The request document, for the transport. */
	public String writeRequest() {
		SoapObject call = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV
				+ "\" xmlns:i=\"" + XSI + "\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"><v:Body>");
		String tag = dotNet ? call.name : "n0:" + call.name;
		xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(call.namespace)).append("\">");
		for (PropertyInfo property : call.properties) {
			xml.append('<').append(property.name);
			if (!dotNet)
				xml.append(" i:type=\"d:").append(schemaType(property)).append('"');
			xml.append('>').append(escape(String.valueOf(property.value))).append("</").append(property.name).append('>');
		}
		return xml.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
	}

	/** Reads an answer into bodyIn, in the encoding the document declares; a SOAP fault is thrown. */
	public void parseResponse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element body = firstChild(factory.newDocumentBuilder().parse(in).getDocumentElement());
		Element response = firstChild(body);
		// A fault becomes an IOException here, unlike ksoap2, which puts a SoapFault in bodyIn and
		// throws it only from getResponse.
		if ("Fault".equals(response.getLocalName()))
			throw new IOException("SOAP fault: " + response.getTextContent().trim());
		bodyIn = read(response);
	}

	private Object read(Element element) throws Exception {
		String type = element.getAttributeNS(XSI, "type");
		type = type.substring(type.indexOf(':') + 1);
		Element child = firstChild(element);
		if (type.equals("Array") || element.hasAttributeNS(ENC, "arrayType")) {
			Vector<Object> items = new Vector<Object>();
			for (; child != null; child = next(child))
				items.add(read(child));
			return items;
		}
		if (child != null) {
			SoapObject struct = new SoapObject(element.getNamespaceURI(), element.getLocalName());
			for (; child != null; child = next(child))
				struct.addProperty(child.getLocalName(), read(child));
			return struct;
		}
		String text = element.getTextContent();
		if (type.equals("boolean"))
			return Boolean.valueOf(text.trim());
		// Untyped, xsd:int and xsd:long values all come back as String in this stub, unlike
		// ksoap2, which gives a SoapPrimitive for untyped text and an Integer or Long for xsd:int
		// and xsd:long.
		return marshals.containsKey(type) ? marshals.get(type).read(text) : text;
	}

	private static Element firstChild(Element element) {
		return element(element.getFirstChild());
	}

	private static Element next(Element element) {
		return element(element.getNextSibling());
	}

	private static Element element(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return (Element) node;
	}

	private static String schemaType(PropertyInfo property) {
		Object type = property.type != null ? property.type : property.value == null ? String.class : property.value.getClass();
		if (type == Integer.class)
			return "int";
		if (type == Long.class)
			return "long";
		if (type == Boolean.class)
			return "boolean";
		return "string";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

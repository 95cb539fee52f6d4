/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that DataService calls,
 * written for this app; the README names it.
 */
package org.ksoap2;

/**
 * A SOAP envelope: the object sent in its body and the object read back from the answer's body.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;

	/** The answer's body, set by the transport. */
	public Object bodyIn;
	/** The request's body. */
	public Object bodyOut;

	/** Only SOAP 1.1 (VER11) is written. */
	public SoapEnvelope(int version) {
	}
}

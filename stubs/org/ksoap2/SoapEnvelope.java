// Stand-in for ksoap2-android, which no registry here serves: only the members the app calls.
package org.ksoap2;

/** A SOAP envelope: the request to send and, after a call, the value that came back. */
public class SoapEnvelope {
    /** SOAP 1.1, the only version the transport writes, whatever version an envelope is given. */
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The request body, written by the transport. */
    public Object bodyOut;
    /** The text of the reply's return element, set by the transport. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }
}

// Stand-in for ksoap2-android, which no registry here serves: only the members the app calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Sends a SOAP 1.1 request by HTTP POST and reads the value of the reply's return element. */
public class HttpTransportSE {
    private final String url;
    /** Kept for callers; nothing here records the exchange. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Unlike ksoap2, where this overload returns the reply's HTTP headers as a list, this stub
     * returns nothing, and a SOAP fault arrives as a plain IOException carrying the faultstring
     * rather than ksoap2's SoapFault.
     */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws Exception {
        SoapObject body = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder("<v:Envelope xmlns:v=\"" + SoapEnvelope.ENV + "\"><v:Body><n0:")
                .append(body.name).append(" xmlns:n0=\"").append(escape(body.namespace)).append("\">");
        for (Map.Entry<String, Object> p : body.properties.entrySet()) {
            String value = p.getValue() == null ? "" : escape(p.getValue().toString());
            xml.append('<').append(p.getKey()).append('>').append(value).append("</").append(p.getKey()).append('>');
        }
        xml.append("</n0:").append(body.name).append("></v:Body></v:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        for (HeaderProperty header : headers) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + status);
        }
        Document reply;
        try (InputStream stream = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            reply = factory.newDocumentBuilder().parse(stream);
        }
        NodeList fault = reply.getElementsByTagNameNS(SoapEnvelope.ENV, "Fault");
        if (fault.getLength() > 0) {
            NodeList text = ((Element) fault.item(0)).getElementsByTagName("faultstring");
            throw new IOException(text.getLength() > 0 ? text.item(0).getTextContent() : "SOAP fault");
        }
        if (status >= 400) {
            throw new IOException("HTTP " + status);
        }
        // Body > method response > return
        Element response = firstElement(reply.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0));
        envelope.bodyIn = firstElement(response).getTextContent();
    }

    /** Nothing is kept from one call to the next, so there is nothing to reset. */
    public void reset() {
    }

    /** A connection to the service's URL, not yet opened. */
    public HttpURLConnection getServiceConnection() throws IOException {
        // ksoap2 returns its own ServiceConnection wrapper here; this stub returns the raw
        // HttpURLConnection.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static Element firstElement(Node parent) throws IOException {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IOException("SOAP reply without a return value");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

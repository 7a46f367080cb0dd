// Stand-in for ksoap2-android's HttpTransportSE (ksoap2 is not served here): posts the envelope's
// SoapObject as a SOAP 1.1 or 1.2 request and reads the answer into the envelope's bodyIn.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
    /**
     * This stub never reads debug, so no requestDump or responseDump is kept, as ksoap2 does when
     * debug is set.
     */
    public boolean debug;
    private final String url;
    private String xmlVersionTag = "";

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = writeEnvelope(envelope).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        } else {
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) throw new IOException("HTTP " + code);
        Element body;
        try (InputStream answer = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = firstChild(firstChild(factory.newDocumentBuilder().parse(answer).getDocumentElement(), "Body"), null);
        } catch (Exception e) {
            throw new IOException("HTTP " + code + ": no SOAP answer", e);
        }
        if (body == null) throw new IOException("HTTP " + code + ": empty SOAP body");
        if (body.getLocalName().equals("Fault")) throw new IOException("SOAP fault: " + body.getTextContent().trim());
        if (code >= 400) throw new IOException("HTTP " + code);
        envelope.bodyIn = readObject(body, envelope.xsi);
    }

    private String writeEnvelope(SoapEnvelope envelope) {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder(xmlVersionTag);
        xml.append("<v:Envelope xmlns:v=\"").append(envelope.env).append("\"><v:Header /><v:Body>");
        xml.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(request.getNamespace()).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo property = request.getPropertyInfo(i);
            xml.append('<').append(property.getName()).append('>');
            xml.append(escape(String.valueOf(property.getValue())));
            xml.append("</").append(property.getName()).append('>');
        }
        xml.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // the first child element, of any name when name is null
    private static Element firstChild(Element parent, String name) {
        if (parent == null) return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) return (Element) node;
        }
        return null;
    }

    private static SoapObject readObject(Element element, String xsi) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) object.addProperty(node.getLocalName(), readValue((Element) node, xsi));
        }
        return object;
    }

    // an array becomes a Vector of its items, an element with children a SoapObject, a boolean a
    // Boolean and any other value its text
    private static Object readValue(Element element, String xsi) {
        String type = element.getAttributeNS(xsi, "type");
        if (type.endsWith("Array")) {
            Vector<Object> items = new Vector<Object>();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) items.add(readValue((Element) node, xsi));
            }
            return items;
        }
        if (firstChild(element, null) != null) return readObject(element, xsi);
        if (type.endsWith("boolean")) return Boolean.valueOf(element.getTextContent().trim());
        return element.getTextContent();
    }
}

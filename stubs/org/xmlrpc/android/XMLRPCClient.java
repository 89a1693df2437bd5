package org.xmlrpc.android;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the android-xmlrpc library's org.xmlrpc.android.XMLRPCClient (not served on Maven Central): a small
 * XML-RPC client written from the XML-RPC spec and the app's callers (rpc/AbsRemoteCall, ValidationRemoteCall).
 * call() posts a methodCall with one param over HttpURLConnection (HTTP Basic auth when a user is given) and returns
 * the methodResponse's value: struct -> HashMap, array -> Object[], string, i4/int -> Integer, i8 -> Long, boolean,
 * double, nil -> null; a fault becomes an XMLRPCException.
 */
public class XMLRPCClient {
    private final String mUrl;
    private final String mAuthorization;

    public XMLRPCClient(String url) {
        this(url, null, null);
    }

    public XMLRPCClient(String url, String user, String password) {
        mUrl = url;
        mAuthorization = user == null ? null
                : "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    public Object call(String method, Object param) throws XMLRPCException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
        xml.append(escape(method)).append("</methodName><params><param>");
        writeValue(xml, param);
        xml.append("</param></params></methodCall>");
        try {
            byte[] body = xml.toString().getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            if (mAuthorization != null) connection.setRequestProperty("Authorization", mAuthorization);
            connection.setFixedLengthStreamingMode(body.length);
            try {
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new XMLRPCException("HTTP status code: " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                Element response = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                in.close();
                Element fault = child(response, "fault");
                if (fault != null) {
                    Map<?, ?> struct = (Map<?, ?>) readValue(child(fault, "value"));
                    throw new XMLRPCException(struct.get("faultString") + " [code " + struct.get("faultCode") + "]");
                }
                return readValue(child(child(child(response, "params"), "param"), "value"));
            } finally {
                connection.disconnect();
            }
        } catch (XMLRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLRPCException(e);
        }
    }

    // The value codec below is public because the stand-in servers (stubs/servers) read calls and write answers with it.

    public static void writeValue(StringBuilder xml, Object value) {
        xml.append("<value>");
        if (value == null) {
            xml.append("<nil/>");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            xml.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Long) {
            xml.append("<i8>").append(value).append("</i8>");
        } else if (value instanceof Boolean) {
            xml.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
        } else if (value instanceof Double || value instanceof Float) {
            xml.append("<double>").append(BigDecimal.valueOf(((Number) value).doubleValue()).toPlainString()).append("</double>");
        } else if (value instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                xml.append("<member><name>").append(escape(String.valueOf(member.getKey()))).append("</name>");
                writeValue(xml, member.getValue());
                xml.append("</member>");
            }
            xml.append("</struct>");
        } else if (value instanceof List || value instanceof Object[]) {
            xml.append("<array><data>");
            for (Object item : value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value)) {
                writeValue(xml, item);
            }
            xml.append("</data></array>");
        } else {
            xml.append("<string>").append(escape(value.toString())).append("</string>");
        }
        xml.append("</value>");
    }

    public static Object readValue(Element value) throws XMLRPCException {
        List<Element> typed = children(value);
        if (typed.isEmpty()) return value.getTextContent(); // a value with no type element is a string
        Element element = typed.get(0);
        String text = element.getTextContent();
        switch (element.getTagName()) {
            case "string": return text;
            case "i4": case "int": return Integer.valueOf(text.trim());
            case "i8": return Long.valueOf(text.trim());
            case "boolean": return "1".equals(text.trim());
            case "double": return Double.valueOf(text.trim());
            case "nil": return null;
            case "struct":
                HashMap<String, Object> struct = new HashMap<String, Object>();
                for (Element member : children(element)) {
                    struct.put(child(member, "name").getTextContent(), readValue(child(member, "value")));
                }
                return struct;
            case "array":
                List<Object> array = new ArrayList<Object>();
                for (Element item : children(child(element, "data"))) {
                    array.add(readValue(item));
                }
                return array.toArray();
            default:
                throw new XMLRPCException("Unsupported XML-RPC type: " + element.getTagName());
        }
    }

    public static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) result.add((Element) node);
        }
        return result;
    }

    public static Element child(Element parent, String name) {
        for (Element element : children(parent)) {
            if (element.getTagName().equals(name)) return element;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

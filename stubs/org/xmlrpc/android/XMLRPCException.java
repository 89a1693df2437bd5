package org.xmlrpc.android;

/** Stand-in for the android-xmlrpc library's org.xmlrpc.android.XMLRPCException: a failed call (transport, HTTP status, parse or fault). */
public class XMLRPCException extends Exception {
    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}

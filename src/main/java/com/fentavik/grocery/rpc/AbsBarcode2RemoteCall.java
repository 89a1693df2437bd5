/*
 * Fixes the XML-RPC endpoint for barcode calls, so subclasses only supply the method name and the
 * string to sign.
 */
package com.fentavik.grocery.rpc;

public abstract class AbsBarcode2RemoteCall extends AbsRemoteCall {
	protected final String BARCODE_SERVER_URL = "http://www.barcode-service.example/api/1.0/xmlrpc.php"; 
	@Override
	protected String getServerURL() {
		return BARCODE_SERVER_URL;
	}

}

/*
 * Runs one XML-RPC request and keeps the reply as a map of named fields. Subclasses supply the
 * server, the method name and the string to sign. run() lets them fill _params, adds an MD5
 * signature, sanitizes the map, makes the call and then runs onAfterRun even when the call failed.
 * Results are read afterwards through getValue or getObject.
 */
package com.fentavik.grocery.rpc;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;

public abstract class AbsRemoteCall {
	protected Map<String, Object> _params = new HashMap<String, Object>();
	public HashMap<String, Object> _result = new HashMap<String, Object>();
	private XMLRPCClient _client = null;
	
	public boolean run() {
		XMLRPCClient client = newXMLRPCClient();
		prepareParams(_params);
		// The signature is taken before sanitizeParams runs, so the hash covers the values as
		// prepareParams left them.
		_params.put("signature", getSignature(_params));
		// Cleared first so that a failed call leaves an empty result rather than the previous one.
		_result.clear();
		sanitizeParams(_params);		
		boolean result = true;
		try {
            Object response = client.call(getMethodName(), _params);
            // A reply that is not a HashMap throws ClassCastException here, and the catch turns
            // that into a false return.
            _result = (HashMap<String, Object>) response;
        } catch (final Exception e) {
        	MightyLog.i(e.getMessage());
        	MightyLog.i(GenericUtils.getStacktrace(e));
            e.printStackTrace();
            result = false;
        }
        onAfterRun();
        return result;
	}		
	
	private void sanitizeParams(Map<String, Object> params) {
		GenericUtils.sanitizeValue(params);
	}

	protected XMLRPCClient newXMLRPCClient() {
		if (_client == null) {
			_client = new XMLRPCClient(getServerURL());
		}
		return _client;
	}
	protected abstract String getMethodName();
	protected abstract String getServerURL();
	protected abstract String getStringToSign(Map<String, Object> paramMap);
	
	protected void prepareParams(Map<String, Object> paramMap) {
		
	}

	/**
	 * Missing fields and null values both read as an empty string, so this never returns null.
	 */
	public String getValue(String fieldName) {
		String result = "";
		if ((_result != null) && _result.containsKey(fieldName)) {
			Object o = _result.get(fieldName);
			if (o != null) {
				result = o.toString();
			} else {
				result = "";
			}
		}
		return result;
	}
	
	public void setValue(String fieldName, String fieldValue) {
		if (_result != null) {
			_result.put(fieldName, fieldValue);
		}
	}	
	
	public Object getObject(String fieldName) {
		Object result = null;
		if ((_result != null) && _result.containsKey(fieldName)) {
			result = _result.get(fieldName);
		}
		return result;
	}
	
	public String getSignature(Map<String, Object> paramMap) {
		String signStr = getStringToSign(paramMap);
		String signature = SecurityUtils.md5(signStr, "invalidSignature");
		
		return signature;
	}

	protected void onAfterRun() {
	}
}

/*
 * Looks up a barcode on the barcode server, or asks for its type, and tells whether it was found.
 * The outer class uses the XML-RPC flow of its base. The nested BarCodeLookupRequest2 sends the
 * same fields and signature through a CloudRequest and reads JSON back. Both use the static
 * helpers below, so the two paths build and sign the parameters the same way.
 */
package com.fentavik.grocery.rpc;

import android.text.TextUtils;

import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.sync.CloudRequest;
import com.fentavik.sync.MultiPartJSONRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeLookupRemoteCall extends AbsBarcode2RemoteCall {

	private boolean _isRequestBarcodeType = false;	
	private String _barcode;
	public BarCodeLookupRemoteCall(String barcode) {
		super();
		_barcode = barcode;
	}	

	@Override
	protected String getMethodName() {
		return _isRequestBarcodeType ? "barcodetype" : "lookup";
	}
	
	@Override
	protected void prepareParams(Map<String, Object> paramMap) {
		paramMap.put("barcode", _barcode);
		prepareParamsAll(paramMap);
	}	
	
	/**
	 * Generic so it can fill both the Object map of the XML-RPC path and the String map of the
	 * JSON path. The casts are unchecked, so each value goes in exactly as the settings call
	 * returns it.
	 */
	protected static <T> void prepareParamsAll(Map<String, T> paramMap) {
		paramMap.put("session_id", (T)SettingsWrapper.getSessionID());
		paramMap.put("seq_id", (T)SettingsWrapper.nextApiSequenceID());
		paramMap.put("country", (T)SettingsWrapper.getCountry());
		paramMap.put("language", (T)SettingsWrapper.getLanguage());
		paramMap.put("locale", (T)SettingsWrapper.getLocaleDetails());	
	}	
	
	@Override
	protected String getStringToSign(Map<String, Object> paramMap) {
		return getRequestSignature(paramMap);
	}	
	
	/**
	 * Joins six fields with the letter a in a fixed order. For example, session s1, seq 7, country
	 * US, language en, locale en_US and barcode 123 give s1a7aUSaenaen_USa123. A field absent from
	 * the map appears as the text null.
	 */
	protected static <T> String getRequestSignature(Map<String, T> params) {
		return (String)params.get("session_id") +
		"a" + (String)params.get("seq_id") +
		"a" + (String)params.get("country") + 
		"a" + (String)params.get("language") + 
		"a" + (String)params.get("locale") + 
		"a" + (String)params.get("barcode");
	}
		
	public void setTypeCall(boolean isRequestBarcodeType) {
		_isRequestBarcodeType = isRequestBarcodeType;
	}
	
	public boolean isFound() {
		// Counts as found only when the found field holds exactly 1; a missing field reads as
		// empty and gives false.
		return TextUtils.equals(getValue("found"), "1"); 
	}
	
	static public class BarCodeLookupRequest2 implements ClientConsts {
		private JSONObject _lastResult;
		private boolean _isRequestBarcodeType = false;	
		private String _barcode;
		public BarCodeLookupRequest2(String barcode) {
			super();
			_barcode = barcode;
		}
		
		public BarCodeLookupRequest2(String barcode, boolean isRequestBarcodeType) {
			super();
			_barcode = barcode;
		    _isRequestBarcodeType = isRequestBarcodeType;
		}		
		
		public void setTypeCall(boolean isRequestBarcodeType) {
			_isRequestBarcodeType = isRequestBarcodeType;
		}
		
		protected String getMethodName() {
			return _isRequestBarcodeType ? 
					"barcode_get_type" : 
					"barcode_lookup";
		}
		
		public JSONObject run() {		
			Map<String, String> send = new HashMap<String, String>();
			send.put("barcode", _barcode);
			prepareParamsAll(send);
			send.put("signature", getRequestSignature(send));
			
			MultiPartJSONRequest sync = new CloudRequest(getMethodName());			
			sync.putParams(send);
			JSONObject json = sync.readJSON();
			_lastResult = json;
            MightyLog.i("Result barcode lookup JSON: " + json);
            return json;
		}
		
		public String getValue(String attr) {
			String result = null;
			try {
				result = _lastResult.getString(attr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		public boolean isFound() {
			return TextUtils.equals(getValue("found"), "1"); 
		}

	}	
	
}

/*
 * Sends suggested product details for a barcode to the barcode server's suggest method.
 * prepareParams is not overridden, so the constructor fills _params up front. run() then signs
 * these fields joined by the letter a.
 */
package com.fentavik.grocery.rpc;

import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;

import java.util.Locale;
import java.util.Map;

public class BarCodeSuggestRemoteCall extends AbsBarcode2RemoteCall implements ModelFields.BarcodeModelFields {

	public BarCodeSuggestRemoteCall(BarcodeEntity barcodeForSend) {
        _params.put("session_id", SettingsWrapper.getSessionID());
        _params.put("seq_id", SettingsWrapper.nextApiSequenceID());
        // Unlike the lookup call, country, language and locale come from the display names of the
        // default Locale, not from SettingsWrapper.
        _params.put("country", Locale.getDefault().getDisplayCountry());
        _params.put("language", Locale.getDefault().getDisplayLanguage());
        _params.put("locale", Locale.getDefault().getDisplayName());
		_params.put("barcode", barcodeForSend.getField("barcode"));
		
		_params.put("product_name", barcodeForSend.getField("product_name"));
		_params.put("product_size", barcodeForSend.getField("product_size"));
		_params.put("name", barcodeForSend.getField("name"));
		_params.put("details", barcodeForSend.getField("details"));
		_params.put("fullname", barcodeForSend.getField("fullname"));
		_params.put("comments", barcodeForSend.getField("comments"));
		
	}

	@Override
	protected String getMethodName() {
		return "suggest";
	}

	@Override
	protected String getStringToSign(Map<String, Object> paramMap) {
		// Twelve values are joined by a in this fixed order. An entity field that returns null
		// becomes the text null in the string.
		return (String)paramMap.get("session_id") +
	    "a" + (String)paramMap.get("seq_id") +
	    "a" + (String)paramMap.get("country") + 
	    "a" + (String)paramMap.get("language") + 
	    "a" + (String)paramMap.get("locale") + 
	    "a" + (String)paramMap.get("barcode") +
	    
	    "a" + (String)paramMap.get("product_name") + 
	    "a" + (String)paramMap.get("product_size") +
	    
	    "a" + (String)paramMap.get("name") + 
	    "a" + (String)paramMap.get("details") +
	    "a" + (String)paramMap.get("fullname") + 
	    "a" + (String)paramMap.get("comments") 
	    ;
		
	}

}

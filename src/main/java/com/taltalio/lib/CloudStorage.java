/*
 * Loads three configuration strings when the class initialises: it decrypts a bundled raw resource
 * and reads fields one, two and three from the resulting JSON. Decryption uses AES in CBC mode
 * with PKCS5 padding, with k1 as the key and k2 as the initialisation vector. useEndpointSetting
 * separately redirects an S3 client when a preference names an endpoint.
 */
package com.taltalio.lib;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.fentavik.grocery.R;
import com.fentavik.lib.AbsSettings;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorage {
	public static final String k1 = "MightyGroceryv40";
	public static final String k2 = "PhotoManagerData";
	
	public static String one;
	public static String two;
	public static String three;
	
	static{
		try{
		String encrypt = Rx.raw(R.raw.photodata);
		String data = d(encrypt);
		JSONObject config = new JSONObject(data);
			// optString gives an empty string for any missing field; on a JSONException all three
			// fields stay null.
			one = config.optString("one");
			two = config.optString("two");
			three = config.optString("three");
		}catch(JSONException e){
			e.printStackTrace();
            MightyLog.e("Could not decrypt: %s", e);
		}
	}
	
	/**
	 * Base64-decodes the input, decrypts it and builds a String with the platform default charset;
	 * returns null if any step throws, such as on bad padding or a wrong key.
	 */
	public static String d(String data) {
		String key = CloudStorage.k1;
		String initVector = CloudStorage.k2;
		try {
			IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			byte[] decodeBase64 = Base64.decodeBase64(data.getBytes());
			byte[] original = cipher.doFinal(decodeBase64);
			return new String(original);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Points a client at the object store that the s3Endpoint setting names, with path-style
	 * access; with the setting unset the SDK's default endpoint stays.
	 */
	public static void useEndpointSetting(AmazonS3Client client) {
		String endpoint = AbsSettings.getSharedPreferences().getString("s3Endpoint", null);
		if (endpoint != null) {
			client.setEndpoint(endpoint);
			client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
	}
}

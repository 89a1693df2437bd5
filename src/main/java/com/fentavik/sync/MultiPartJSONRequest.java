/*
 * Builds a POST body as an ordered sequence of JSON parts and streams, sends it to the URL with
 * the login and password, and parses the reply as a sequence of JSON objects. Named parameters
 * collect in an ordered map until the first partial JSON, stream or readJSON call seals them into
 * the first part; after that the map is null. readJSON returns the first reply object. When a
 * multipart result is expected, the reply buffer stays open so nextPartial can read further
 * objects, and closeResults must be called afterwards. Subclasses add content through
 * populateParams and populatePartialJSONs.
 */
package com.fentavik.sync;

import com.taltalio.lib.JSONCollection;
import com.taltalio.lib.SmartStreamBuffer;
import com.taltalio.lib.SmartURLStream;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiPartJSONRequest implements ClientConsts {
	public MultiPartJSONRequest(String url, String login, String password) {
		_url = url;
		_login = login;
		_password = password;
	}
	
	public Timing timing() {
		return timing;
	}
	
	public String getMethodName() {
		return _url;
	}
	
	/**
	 * After sealing, params() is null, so the put throws. The exception is printed and the value
	 * is dropped.
	 */
	public void putParam(String name, Object value) {
		try {
			params().put(name, value);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void putParams( Map<String, String> sendParams ) {
		try {
			for (String key : sendParams.keySet()) {
				String value = sendParams.get(key); 
				putParam(key, value);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
	
	protected Map<String, Object> params() {
		return mRequestParams;
	}
	
	protected void sealParams() {
		if (!isSealedParams()) {
			// Order matters: the hook adds its last parameters, the map becomes the first part,
			// setting it to null marks the request as sealed, and then the hook appends its parts
			// after the parameters. A second call does nothing.
			populateParams();
			mPartials.put(new JSONObject(params()));
			mRequestParams = null;
			populatePartialJSONs();
		}
	}
	
	public boolean isSealedParams() {
		return mRequestParams == null;
	}
		
	public void putPartialJSON(JSONObject json) {
		sealParams();
		mPartials.put(json);
	}
	
	public void putPartialJSON(String name, Object value) {
		JSONObject json = new JSONObject();
		try {
			// putOpt skips a null name or value, in which case an empty object is still appended
			// as a part.
			json.putOpt(name, value);
			putPartialJSON(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void putStream(InputStream in) {
		sealParams();
		mPartials.put(in);
	}
	
	protected void populateParams() {
	}
	
	protected void populatePartialJSONs() {
	}
	
	public boolean isExpectingMultipartResult() {
		return _isExpectingMultipartResult;
	}
	
	public void setIsExpectingMultipartResult(boolean value) {
		_isExpectingMultipartResult = value;
	}
	
	/**
	 * Protected so that a subclass can replace the transport while readJSON keeps the sealing,
	 * timing and parsing.
	 */
	protected SmartStreamBuffer readJSONAsBuffer(String url, SmartStreamBuffer paramsBuffer) {
		SmartURLStream stream = new SmartURLStream(url);
		stream.authenticateWith(_login, _password);
		stream.setPostParams(paramsBuffer);
		SmartStreamBuffer result = stream.readURL();
		return result;
	}
	
	public JSONObject readJSON() {
		timing = new Timing();
		sealParams();
		
		// Sealing first guarantees the parameter part comes before the end marker, and no parts
		// can be added once the end marker is in place.
		mPartials.putEof();
		
		JSONObject object = null;
		
		timing.checkpoint();
		
		mResultBuffer = readJSONAsBuffer(_url, mPartials.buffer());
		
		timing.checkpoint();
		
		try {
			// Returning here still runs the finally block, so the timing is logged even when there
			// is no response.
			if (mResultBuffer == null) return null;
			_result.parse(mResultBuffer.get());
			
			object = _result.next();
			
			if (object != null) {
				// optDouble returns NaN when the reply has no "timing" field.
				cloudTiming = object.optDouble("timing");
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The buffer stays open only for multipart results, and then the caller owns closing
			// it through closeResults.
			if (mResultBuffer != null && !isExpectingMultipartResult()) {
				mResultBuffer.close();
			}
			timing.checkpoint();
			timing.stop();
			MightyLog.g("JSONRequest: Request Timing [%s]: cloud: %s s, total: %s, sent/received: %s", getMethodName(),
					cloudTiming, timing, new FormatSentReceived());
		}
		
		return object;
	}
	
	public JSONObject nextPartial() throws Exception {
		return _result.next();
	}
	
	public void closeResults() {
		// Throws if readJSON has not run or returned without a buffer.
		mResultBuffer.close();
	}
	
	/**
	 * toString runs only when the log call formats its arguments, so the sizes are read at that
	 * moment.
	 */
	class FormatSentReceived {
		@Override
		public String toString() {
			String sent = GenericUtils.formatByteSize(mPartials.buffer().size());
			return String.format("%s / %s", sent, (mResultBuffer != null) ? GenericUtils.formatByteSize(mResultBuffer.size()) : "null");
		}
	}
	
	double cloudTiming;
	
	Timing timing;
	
	Map<String, Object> mRequestParams = new LinkedHashMap<String, Object>();
	JSONCollection mPartials = new JSONCollection();
	
	protected final JSONCollection _result = new JSONCollection();
	protected SmartStreamBuffer mResultBuffer;
	
	String _url;
	String _login;
	String _password;
	
	private boolean _isExpectingMultipartResult;
}

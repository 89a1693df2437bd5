/*
 * Parses a newline- and tab-separated server reply: the first row's tab fields are the tokens, and
 * the first field of the second row must equal the MD5 of the whole first row plus a fixed seed.
 */
package com.fentavik.lib;

import android.text.TextUtils;

public class ServerResult {
	
	public static final String SERVER_REGISTRATION_MD5_SEED = "SERVER_MD5_SEED_PLACEHOLDER";
	
	private String rawResponse;
	private String[] rows;
	private String[] tokens;
	private String[] tokens2;

	/**
	 * A null reply is treated as empty, so tokens is always non-null; a reply with no second row
	 * leaves tokens2 null, since split drops trailing empty strings.
	 */
	public ServerResult(String rawResponse) {
		if (rawResponse == null) {
			rawResponse = "";
		}
		this.rawResponse = rawResponse;
		rows = rawResponse.split("\n");
		if (rows.length >= 1) {
			tokens = rows[0].split("\t");
		}
		if (rows.length >= 2) {
			tokens2 = rows[1].split("\t");
		}
	}

	public String getRawResponse() {
		return rawResponse;
	}
	
	/**
	 * A whitespace-only token trims to empty in getToken and so also yields the default.
	 */
	public String getToken(int i, String ordDefault) {
		String token = getToken(i);
		token = !TextUtils.isEmpty(token) ? token : ordDefault;
		return token;
	}
	
	public String getToken(int i) {
		return (i < tokens.length && !TextUtils.isEmpty(tokens[i])) ? tokens[i].trim() : "";
	}
	
	public void setToken(int index, String value) {
		if (index < 0 || index >= tokens.length) {
			return;
		}
		tokens[index] = value;
	}

	public boolean isValidChecksum() {
		boolean valid = false;
		if (rows != null && rows.length >= 2) {
			if (tokens2 != null && tokens2.length >= 1) {
				String str1 = rows[0];
				String checsum = SecurityUtils.md5(str1 + SERVER_REGISTRATION_MD5_SEED);
				String checsum2 = tokens2[0];
				valid = TextUtils.equals(checsum, checsum2); 
			}
		}
		return valid;
	}
}

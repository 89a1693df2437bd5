/*
 * Rewrites an SQL string and its arguments into the flat String[] form that Android's query
 * methods take. Each argument becomes a string: null becomes NULL_VALUE, fields give their value,
 * and entities give their id. An array or Collection argument is spliced in place into its
 * elements, and the matching "??N" placeholder becomes one "?" per element. The work happens once,
 * lazily, on the first sql() or params() call.
 */
package com.renvatro.main;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ParameterProcessor {
	String originalSQL;
	Object[] originalParams;
	String resultSQL;
	String[] resultParams;
	boolean isProcessed;
	
	public ParameterProcessor(String sql, Object[] params){
		originalSQL = sql;
		originalParams = params;
	}
	
	public String[] asStringArray(Object[] params){
		String[] stringArgs;
		if (params instanceof String[]){
			// A String[] is edited in place, so the caller's array sees its nulls replaced too.
			stringArgs = replaceNulls((String[])params);
		}else{
			stringArgs = convertToStringArray(params);
		}
		return stringArgs;
	}

	private String[] convertToStringArray(Object[] params) {
		String[] result = null;
		if (params==null){
			result = null;
		}else{
			result = new String[params.length];
			for (int i=0; i<params.length; i++){
				Object v = params[i];
				if (v == null || v.toString() == null){
					v = NULL_VALUE;
				}
	
				if (v instanceof String){
					result[i] = (String) v;
				}else if (v instanceof SweetField){
					result[i] = ((SweetField)v).get();
				}else if (v instanceof Entity){
					result[i] = ((Entity)v).id().get();
				}else
					result[i] = v.toString();
			}
		}
		return result;
	}

	private String[] replaceNulls(String[] args) {
		if (args==null){
			args = null;
		}else{
			for (int i=0; i<args.length; i++){
				String v = args[i];
				if (v == null){
					args[i] = NULL_VALUE;
				}
			}
		}
		return args;
	}

	public String sql() {
		String sql;
		if (originalSQL == null){
			sql = null;
		}
		else {
			process();
			sql = resultSQL;
		}
		return sql;
	}

	public String[] params() {
		String[] result;
		// Null or empty arguments give null, not an empty array.
		if ((originalParams != null) && (originalParams.length > 0)){
			process();
			result = resultParams;
		}
		else {
			result = null;
		}
		return result;
	}

	public static final String NULL_VALUE = "nUlL_nOn_exisTing";

	protected void process(){
		// Runs only once; later calls reuse the stored results.
		if (isProcessed){
			return;
		}
		
		isProcessed = true;
		
		resultSQL = originalSQL;
		// Computed first so calls without array arguments need no further work.
		resultParams = asStringArray(originalParams);
		Object[] params = originalParams;
		if ((params!= null) && (params.length > 0)){
			SparseArray<List<Object>> arrayParams = new SparseArray<List<Object>>();
			for (int i=params.length-1; i>=0; i--){
				Object o = params[i];
				if (o instanceof Object[]){
					// SparseArray keeps keys sorted, so keyAt(j) rises with j whatever order the
					// appends come in.
					arrayParams.append(i, Arrays.<Object>asList((Object[])o));
				}
				if (o instanceof Collection<?>){
					arrayParams.append(i, new ArrayList<Object>((Collection<?>)o));
				}
			}
			if (arrayParams.size()>0){
				List<Object> result = new ArrayList<Object>(Arrays.asList(params));
				// expand each array parameter in place and replace its "??N" placeholder with "?,?,..."
				for (int j=arrayParams.size()-1; j>=0; j--){
					int index = j+1;
					int key = arrayParams.keyAt(j);
					List<Object> values = arrayParams.valueAt(j);
					result.remove(key);
					result.addAll(key, values);
					List<String> questionMarks = new ArrayList<String>();
					for (int k=0; k<values.size(); k++){
						questionMarks.add("?");
					}
	
					resultSQL = resultSQL.replace("??"+index, TextUtils.join(",", questionMarks));
				}
	
				resultParams = asStringArray(result.toArray());
			}
		}
	}
}

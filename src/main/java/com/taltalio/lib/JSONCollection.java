/*
 * Writes JSON objects to a SmartStreamBuffer as newline-separated lines and reads such text back
 * one object per line. A line reading eof maps to the shared eof sentinel, which callers detect by
 * identity.
 */
package com.taltalio.lib;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JSONCollection {
	public static final String BREAK = "\n";
	public static final String EOF = "eof";
	public static final JSONObject eof = new JSONObject();
	
	protected SmartStreamBuffer buffer = new SmartStreamBuffer();
	protected int size;
	
	public SmartStreamBuffer buffer(){
		return buffer;
	}
	
	public void put(JSONObject o){
		if(size > 0) putBreak();
		String chunk = o.toString();
		buffer.put(chunk);
		size++;
	}
	
	public void put(InputStream in){
		buffer.put(in);
		size++;
	}
	
	protected void putBreak(){
		buffer.put(BREAK);
	}
	
	public void putEof(){
		// The eof marker is written only when more than one item was put, so a single object is
		// left unterminated; finish is called in either case.
		if(size > 1){
			putBreak();
			buffer.put(EOF);
		}
		buffer.finish();
	}
	

	
	BufferedReader parsingReader;
	
	public void parse(InputStream in){
		parsingReader = new BufferedReader(new InputStreamReader(in));
	}
	public void parse(String jsonCollection){
		parse(new ByteArrayInputStream(jsonCollection.getBytes()));
	}
	public JSONObject next() throws Exception{
		try{
			String line = parsingReader.readLine();
			if(line == null) return null;
			return ( (line.equals(EOF)) ? eof : new JSONObject(line) );
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * The list ends with the eof sentinel, or with null at end of input; any read or parse error
	 * makes the whole result null.
	 */
	public List<JSONObject> getAll(){
		List<JSONObject> result = new ArrayList<JSONObject>();
		try{
			for(;;){
				JSONObject json = next();
				result.add(json);
				if(json == eof || json == null) break;
			} 
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
}

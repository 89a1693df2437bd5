/*
 * Reads CSV text from a string, a raw resource or a stream into lines, one String[] per row. Each
 * row is split on commas outside double quotes, and each field is trimmed with its outer quotes
 * removed. A parse can skip a number of leading rows and stop after a maximum number of kept rows.
 * Every parse replaces the previous rows. A read error prints its stack trace and keeps the rows
 * read so far.
 */
package com.taltalio.lib;

import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SimpleCSVParser {
	public ArrayList<String[]> lines = new ArrayList<String[]>();
	protected int _ignoreTopLines = 0;
	protected int _maxParseCount = 0;
	
    /**
     * A comma splits only when an even number of quotes follows it to the end of the line, so
     * a,"b,c",d gives a | "b,c" | d.
     */
    public static final String csvPattern = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

    public void setIgnoreTopLines(int lines) {
    	_ignoreTopLines = lines;
    }

    public void setMaxParseCount(int count) {
    	_maxParseCount = count;
    }
    
    public void parse(String s) {
    	InputStream is = new ByteArrayInputStream(s.getBytes());
    	parse(is);
    }
    
    public void parse(Resources resources, int raw_id) {
    	InputStream rawResource = resources.openRawResource(raw_id);
    	parse(rawResource);
    }

    public void parse(InputStream is) {
    	lines.clear();
    	
    	BufferedReader br = new BufferedReader(new InputStreamReader(is));
    	String str = null;
    	int lineCount = 0;
    	try {
	    	while ((str = br.readLine()) != null) {
	    		if (lineCount >= _ignoreTopLines) {
		    		// The limit of -1 keeps trailing empty fields, so "a,b," gives three tokens.
		    		String[] tokens = str.split(csvPattern, -1);
		    		for (int i=0; i<tokens.length; i++)
		    			tokens[i] = trimQuotes(tokens[i]);
		            lines.add(tokens);
	    		}
	            lineCount++;
	            
	            // Only kept rows count toward the maximum, so skipping 1 row with a maximum of 2
	            // reads 3 lines.
	            if (_maxParseCount>0 && lines.size()>=_maxParseCount)
	            	break;
	        }
    	} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Null and single characters are returned as they are. Only one outer pair of quotes is
     * removed, and doubled quotes inside the field stay as they are.
     */
    public static String trimQuotes(String s) {
    	if (s==null)
    		return s;
    	s = s.trim();
    	if (s.length()<=1)
    		return s;
    	if (s.startsWith("\"") && s.endsWith("\""))
    		return s.substring(1, s.length()-1);
    	return s;
    }
    
    /**
     * Returns null when the column is past the end of the row or the field is empty; otherwise
     * returns the field trimmed.
     */
    public String getColumn(String[] line, int columnId) {
    	return line.length >= columnId + 1 && !TextUtils.isEmpty(line[columnId]) ? line[columnId].trim() : null;
    }
}

/*
 * Parses a CSV string into a key/value map, first column as key and second as value, replacing the
 * previous contents.
 */
package com.fentavik.lib.data;

import au.com.bytecode.opencsv.CSVReader;

import com.fentavik.lib.MightyLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class CsvMap extends HashMap<String, String> {
	
	private static final long serialVersionUID = -2238102578299270573L;

	public CsvMap(String csv) {
		assign(csv);
	}
	
	public void assign(String csv) {
		
		clear();
		CSVReader parser;
		try {
			InputStream stringStream = new ByteArrayInputStream(csv.getBytes("UTF-8"));
			parser = new MightyCSVReader(new InputStreamReader(stringStream));
			try {
				String[] nextline;
				while( (nextline = parser.readNext()) != null ) {
					// Rows with fewer than two fields are skipped and extra columns ignored; a
					// repeated key keeps the value from the last row.
					if( nextline.length < 2 ) continue;
					String key = nextline[0];
					String value = nextline[1];
					put(key, value);
				}
			} finally {
				parser.close();
			}
		} catch( Exception e ) {
			e.printStackTrace();
			MightyLog.e("Could not parse CSV via CsvMap\n%s", csv);
		}
		
		
	}
}

/*
 * CSV reader using a comma separator, double-quote quoting and the NUL character as escape.
 */
package com.fentavik.lib.data;

import au.com.bytecode.opencsv.CSVReader;

import java.io.Reader;

public class MightyCSVReader extends CSVReader {

	public MightyCSVReader(Reader arg0) {
		super(arg0, ',', '"', '\0');
	}

}

/*
 * Id-to-entity map that SweetCache keeps one of per class; the copy constructor gives a shallow
 * copy.
 */
package com.renvatro.main;

import java.util.HashMap;

public class SweetTable extends HashMap<Long, Entity> {
	
	private static final long serialVersionUID = 2549626236444615014L;

	public SweetTable() {
		super();
	}

	public SweetTable(SweetTable table) {
		super(table);
	}

}

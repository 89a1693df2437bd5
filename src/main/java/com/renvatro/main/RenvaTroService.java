/*
 * Holds a RenvaTro instance given at construction, which setORM can later replace.
 */
package com.renvatro.main;

public class RenvaTroService {
	
	private RenvaTro _orm;

	public RenvaTroService(RenvaTro orm) {
		this._orm = orm;
	}

	public RenvaTro orm() {
    	return _orm;
    }
    
    public void setORM(RenvaTro orm) {
    	this._orm = orm;
    }

}

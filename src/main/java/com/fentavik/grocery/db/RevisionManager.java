/*
 * Holds the current revision number in static state, loads it lazily from the schema and writes it
 * back inside a transaction. nextRevision and forceUseRevisionCode change the cached value and
 * mark it dirty; outside tests they save at once, while in tests saving waits for an explicit
 * saveCurrentRevision. An override of zero or more takes precedence in getCurrentRevision. In
 * tests, setAllowChangingRevision(false) makes nextRevision throw.
 */
package com.fentavik.grocery.db;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.SchemaEntity;
import com.fentavik.lib.TestHelper;
import com.renvatro.main.EntityValues;
import com.renvatro.main.RenvaTro;

public class RevisionManager {
	/**
	 * Dirty flag; saveCurrentRevision writes only when it is set and clears it afterwards.
	 */
	private static boolean _isChanged;
	/**
	 * -1 means the value has not been loaded from the schema yet.
	 */
	protected static long _currentRevision = -1;
	protected static long _overrideRevision = -1;
	private static boolean _isAllowChangingRevision = true;

	public static long getCurrentRevision() {
		if (_overrideRevision >= 0)
			return _overrideRevision;

		if (_currentRevision < 0)
			_currentRevision = schema().revisionCode().getLong(0);
		
		return _currentRevision;
	}

	public static void nextRevision() {
		if (TestHelper.isInTests() && !_isAllowChangingRevision)
			throw new RuntimeException("Changing revision code is prohibited.");
		// This reads through getCurrentRevision, so with an override of 7 the cached value becomes
		// 8, which is why the override warning below exists.
		_currentRevision = getCurrentRevision() + 1;
		_isChanged = true;
		
		if (!TestHelper.isInTests())
			saveCurrentRevision();
	}

	/**
	 * Sets _isChanged, so saveCurrentRevision writes the forced value.
	 */
	public static void forceUseRevisionCode(long maxRevisionCode) {
		_currentRevision = maxRevisionCode;
		_isChanged = true;
		
		if (!TestHelper.isInTests())
			saveCurrentRevision();
	}

	public static MightyORM orm() {
		return TaltaLioApp.orm();
	}

	protected static SchemaEntity schema() {
		return orm().schema();
	}

	/**
	 * Writes the cached value, not the override, to revision_code without undo, and blocks on
	 * awaitSafe before clearing the flag.
	 */
	public static void saveCurrentRevision() {
		if (_isChanged) {
			orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Update schema table") {

				@Override
				public void run() {
					EntityValues values = new EntityValues();
					values.put("revision_code", _currentRevision);
					orm().updateNoUndo(SchemaEntity.class, values, null, null, false);
				}
			}).awaitSafe();
			_isChanged = false;
		}
	}
	
	// Do not call nextRevision and saveCurrentRevision while this override 
	// is active!
	public static void overrideRevisionCode(long prevLocalRevision) {
		_overrideRevision = prevLocalRevision;
	}
	
	public static void resetRevisionCodeOverride() {
		_overrideRevision = -1;
	}

	/**
	 * Does not touch the dirty flag or the allow flag; the next getCurrentRevision reloads from
	 * the schema.
	 */
	public static void reset() {
		_currentRevision = -1;
		_overrideRevision = -1;
	}

	public static boolean isAllowChangingRevision() {
		return _isAllowChangingRevision;
	}

	public static void setAllowChangingRevision(boolean value) {
		_isAllowChangingRevision = value;
	}
}

/*
 * Maps the schema table, exposing account_id, revision_code and schema_version columns; it is kept
 * out of account filtering, and ensureCoreFields returns true for it.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

public class SchemaEntity extends MightyEntity implements ModelFields.TaltaLioTableNames, ModelFields.SchemaEntityConsts {

	public SchemaEntity(RenvaTro orm) {
		super(orm);
	}

	@Override
	public String getTableName() {
		return "schema";
	}

	@Override
	public boolean canFilterByAccount() {
		return false; // special case
	}

	@Override
	public SweetField accountId() {
		return field("account_id");
	}

	@Override
	public SweetField revisionCode() {
		return field("revision_code");
	}

	public SweetField schemaVersion() {
		return field("schema_version");
	}

	@Override
	public boolean ensureCoreFields() {
		return true;
	}

}

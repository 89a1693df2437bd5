/*
 * Models a row of the list_links table that joins a parent list to a child list. Both reference
 * columns point at the lists table, and the SyncWithCloud marker places the row in cloud sync.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.Entity;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.HashMap;
import java.util.Map;

public class ListLinkEntity extends MightyEntity implements ModelFields.ListLinkModelFields, Entity.SyncWithCloud {

	public ListLinkEntity(RenvaTro orm) {
		super(orm);		
	}
	
	@Override
	public String getTableName() {
		return "list_links";
	}

	@Override
	public Map<String, String> references() {
		Map<String, String> references = new HashMap<String, String>();
		references.put("parent_id", "lists");
		references.put("child_id", "lists");
		return references;
	}
	
	public SweetField parentId() {
		return field("parent_id");
	}
	
	public SweetField childId(){
		return field("child_id");
	}	

}
